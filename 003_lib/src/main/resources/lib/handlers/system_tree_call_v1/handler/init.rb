# Calls the routine that a "routine_..." node names. The node defers; a child run of the
# routine gets the node's token, the node's parameters as inputs and the calling run's source
# data (not for a global routine). The routine's return completes the node with its outputs.
class SystemTreeCallV1
  def initialize(parameters, info, branch)
    @parameters, @branch = parameters, branch
  end

  def execute
    definition_id = @branch.node.definition_id
    routine = @branch.adapter.retrieveTree(KineticTask::Tree::DEFINITION_ID.equalTo(definition_id))
    raise KineticTask::MissingRoutineError, "The \"#{definition_id}\" routine does not exist." unless routine
    parent = @branch.execution
    run = KineticTask::Execution.new
    run.setTree(routine)
    run.setToken(@branch.defer)
    run.setParentExecution(parent)
    run.setOriginatingExecutionId(parent.getOriginatingExecutionId || parent.getId)
    run.setInputs(KineticTask.results_xml(@parameters, 'inputs', 'input'))
    unless routine.getType == 'Global Routine'
      run.setSourceData(KineticTask::SourceData.new(parent.getSourceData && parent.getSourceData.getContent))
      run.setSourceId(parent.getSourceId)
    end
    @branch.adapter.saveExecution(run)
    trigger = KineticTask::Trigger.new
    trigger.setExecution(run)
    trigger.setAction('Root')
    trigger.setNodeId('start')
    trigger.setNodeName('Start')
    trigger.setOriginator("ENGINE Call from run ##{parent.getId}")
    trigger.setStatus('New')
    @branch.spawn(trigger)
    {}
  end
end
