# The head of a loop: the items are what the XPath loop_path selects in the XML data_source
# (an element with child elements as its XML, else its text; an attribute as its value).
class SystemLoopHeadV1
  def initialize(parameters, info, branch)
    @parameters, @branch = parameters, branch
  end

  def execute
    document = REXML::Document.new(@parameters['data_source'].to_s)
    @branch.iterate(REXML::XPath.match(document, @parameters['loop_path'].to_s).map do |item|
      next item.value unless item.is_a?(REXML::Element)
      item.has_elements? ? item.to_s : item.texts.map(&:value).join
    end)
    {}
  end
end
