# The tail of a loop; the engine runs it once every item of the loop arrived.
class SystemLoopTailV1
  def initialize(parameters, info, branch)
  end

  def execute
    {}
  end
end
