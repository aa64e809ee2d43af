# The start node of a tree; it has no parameters and no results.
class SystemStartV1
  def initialize(parameters, info, branch)
  end

  def execute
    {}
  end
end
