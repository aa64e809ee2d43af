# A junction; the engine runs it once each node leading into it arrived.
class SystemJunctionV1
  def initialize(parameters, info, branch)
  end

  def execute
    {}
  end
end
