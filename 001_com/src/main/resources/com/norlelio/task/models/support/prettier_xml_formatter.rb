# The pretty printer of tree exports (TreeExportFormatter): REXML's pretty
# formatter, keeping text on the line of its element and never wrapping.
require 'rexml/document'

class Prettier < REXML::Formatters::Pretty
  def initialize
    super(4)
    @compact = true
    @width = 1_000_000
  end
end
