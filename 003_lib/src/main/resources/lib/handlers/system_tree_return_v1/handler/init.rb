# Returns the results of a run; they are the node's parameters, which are also its results.
# In a routine the calling node (found by the run's token) gets a Complete trigger with them.
# In a tree the parameters content, content_type, headers_json and response_code are the
# response of an API call that awaits the run.
class SystemTreeReturnV1
  def initialize(parameters, info, branch)
    @parameters, @branch = parameters, branch
  end

  def execute
    run = @branch.execution
    if run.getTree.getType == 'Tree'
      headers = @parameters['headers_json'].to_s.strip
      code = @parameters['response_code'].to_s.strip
      @branch.engine.awaited_runs.complete(run.getId, @parameters['content'], @parameters['content_type'],
        headers.empty? ? {} : JSON.parse(headers), code.empty? ? 200 : Integer(code))
    elsif run.getToken && (calling = @branch.adapter.retrieveTask(KineticTask::Task::TOKEN.equalTo(run.getToken)))
      trigger = KineticTask::Trigger.new
      trigger.setExecution(calling.getExecution)
      trigger.setAction('Complete')
      trigger.setLoopIndex(calling.getLoopIndex)
      trigger.setNodeId(calling.getNodeId)
      trigger.setNodeName(calling.getNodeName)
      trigger.setOriginator("ENGINE Return of run ##{run.getId}")
      trigger.setResults(KineticTask.results_xml(@parameters))
      trigger.setStatus('New')
      trigger.setToken(run.getToken)
      @branch.spawn(trigger)
    end
    @parameters
  end
end
