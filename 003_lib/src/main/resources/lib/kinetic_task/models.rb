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
      Node = Struct.new(:id, :name, :definition_id, :defers, :visible, :parameters, :messages, :connectors)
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
