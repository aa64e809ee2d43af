module KineticTask
  # Builds the results XML (<results><result name="..">value</result></results>) of a Hash.
  def self.results_xml(values, root = 'results', item = 'result')
    document = REXML::Document.new
    document.context[:attribute_quote] = :quote
    element = document.add_element(root)
    values.each { |name, value| element.add_element(item, 'name' => name.to_s).text = value.to_s }
    document.to_s
  end

  # Reads a results (or run inputs) XML string into a Hash; blank gives an empty Hash.
  def self.results_hash(xml)
    return {} if xml.to_s.strip.empty?
    REXML::Document.new(xml).root.elements.each_with_object({}) do |element, result|
      result[element.attributes['name']] = element.texts.map(&:value).join
    end
  end

  module Models
    # The stored <taskTree> XML of a tree: its nodes (request/task) and their connectors.
    class Tree
      Node = Struct.new(:id, :name, :definition_id, :defers, :visible, :parameters, :messages, :connectors) do
        %w(loop_head loop_tail junction).each do |kind|
          define_method("#{kind}?") { definition_id.to_s.start_with?("system_#{kind}_") }
        end
      end
      Connector = Struct.new(:type, :value, :to)

      attr_reader :nodes

      def initialize(xml)
        @nodes = {}
        REXML::Document.new(xml).elements.each('taskTree/request/task') do |task|
          connectors = task.get_elements('dependents/task').map do |dependent|
            Connector.new(dependent.attributes['type'] || 'Complete', dependent.attributes['value'], text(dependent).strip)
          end
          @nodes[task.attributes['id']] = Node.new(
            task.attributes['id'], task.attributes['name'], task.attributes['definition_id'],
            text(task.elements['defers']) == 'true', text(task.elements['visible']) == 'true',
            pairs(task, 'parameters/parameter', 'id'), pairs(task, 'messages/message', 'type'), connectors)
        end
      end

      # The nodes whose connectors lead into a node (a junction waits for each of them).
      def barrier_nodes(id)
        @nodes.values.select { |node| node.connectors.any? { |connector| connector.to == id } }
      end

      # The loop tail of a loop head (forward) or the loop head of a loop tail (backward): the
      # first one reached through the connectors that does not close a loop nested in between.
      def loop_partner(id, forward)
        pending, seen = [[id, 0]], {}
        until pending.empty?
          from, depth = pending.shift
          linked = forward ? @nodes[from].connectors.map(&:to) : barrier_nodes(from).map(&:id)
          linked.each do |next_id|
            node = @nodes[next_id]
            next if node.nil? || seen[next_id]
            seen[next_id] = true
            near, far = forward ? [node.loop_head?, node.loop_tail?] : [node.loop_tail?, node.loop_head?]
            return node if far && depth == 0
            pending << [next_id, depth + (near ? 1 : 0) - (far ? 1 : 0)]
          end
        end
        nil
      end

      private

      def text(element)
        element ? element.texts.map(&:value).join : ''
      end

      def pairs(task, path, key)
        task.get_elements(path).each_with_object({}) { |e, result| result[e.attributes[key]] = text(e) }
      end
    end
  end
end
