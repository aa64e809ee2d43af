require 'rexml/document'

# Pretty-prints tree export XML (TreeExportFormatter): elements are indented, while element
# text (parameter values, messages) is written exactly as it is, neither wrapped nor reindented.
class Prettier < REXML::Formatters::Pretty
  def initialize
    super(4)
    @compact = true
    @width = Float::INFINITY
  end

  protected

  def write_text(node, output)
    output << node.to_s
  end

  def indent_text(string, level = 1, style = "\t", indentfirstline = true)
    string
  end
end
