# Waits: the node defers, and a Complete trigger for its token is scheduled after the wait time.
class SystemWaitV1
  SECONDS = { 'Second' => 1, 'Minute' => 60, 'Hour' => 3600, 'Day' => 86_400 }.freeze

  def initialize(parameters, info, branch)
    @parameters, @branch = parameters, branch
  end

  def execute
    seconds = Float(@parameters['wait_time']) * SECONDS.fetch(@parameters['time_unit'])
    trigger = KineticTask::Trigger.new
    trigger.setExecution(@branch.execution)
    trigger.setAction('Complete')
    trigger.setLoopIndex(@branch.trigger.getLoopIndex || '/')
    trigger.setNodeId(@branch.node.id)
    trigger.setNodeName(@branch.node.name)
    trigger.setOriginator('ENGINE Wait')
    trigger.setScheduledAt(java.util.Date.new(((Time.now.to_f + seconds) * 1000).round))
    trigger.setStatus('New')
    trigger.setToken(@branch.defer)
    @branch.spawn(trigger)
    {}
  end
end
