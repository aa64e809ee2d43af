module KineticTask
  module Consumer
    # Sources whose runs take the posted data as it is: the source data of a run is the
    # request body, and deferred tasks are updated or completed with a JSON body holding
    # "token", "message" and "results" (results XML, or an object of result names to values).
    # API v1 form posts arrive as JSON whose values are lists; their first value counts.
    class Adhoc < Base
      register 'Adhoc'

      def self.allows_multiple_sources
        true
      end

      def run_tree_handler(post_data, request)
        { 'source_id' => nil, 'source_data' => post_data.to_s }
      end

      def update_deferred_task_handler(post_data, request)
        data = parse(post_data)
        { 'token' => value(data['token']), 'message' => value(data['message']) }
      end

      def complete_deferred_task_handler(post_data, request)
        data = parse(post_data)
        results = value(data['results'])
        results = KineticTask.results_xml(results) if results.is_a?(Hash)
        { 'token' => value(data['token']), 'message' => value(data['message']), 'results' => results }
      end

      private

      def parse(post_data)
        post_data.to_s.strip.empty? ? {} : JSON.parse(post_data)
      end

      def value(value)
        value = value.first if value.is_a?(Array)
        value.nil? || value.is_a?(Hash) ? value : value.to_s
      end
    end

    # The "Kinetic Task" source: the one source of the system trees (Run Error, System Error),
    # whose runs get the error as source data.
    class System < Adhoc
      register 'Kinetic Task'

      def self.allows_multiple_sources
        false
      end
    end
  end
end
