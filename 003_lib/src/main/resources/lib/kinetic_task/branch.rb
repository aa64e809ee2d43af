module KineticTask
  # Processes one claimed trigger of a run. A Root trigger runs its node: the node's parameters
  # are evaluated, its handler executes and a Task records the results (a deferred task keeps a
  # token instead of closing). An Update or Complete trigger acts on the deferred task its token
  # names. Then each connector of the node whose type fits and whose condition holds gets a New
  # Root trigger for its target node.
  class Branch
    attr_reader :engine, :adapter, :trigger, :execution, :node

    def initialize(engine, trigger)
      @engine, @adapter, @trigger = engine, engine.adapter, trigger
      @execution = trigger.getExecution
      @tree = engine.tree_model(@execution.getTree)
      @node = @tree.nodes[trigger.getNodeId]
      @loop_index = trigger.getLoopIndex || '/'
      @spawned, @follow = [], []
    end

    # The flag a New Root trigger is parked with while its tree or handler is paused, or nil.
    def pause_flag
      return 'PausedTree' if @execution.getTree.getStatus == 'Paused'
      'PausedHandler' if @node && (record = handler_record) && record.getStatus == 'Paused'
    end

    # A deferral token for the node being run: its task stays open until a Complete trigger
    # with this token arrives.
    def defer
      @token ||= SecureRandom.uuid
    end

    # A trigger to save once the node's task is saved.
    def spawn(trigger)
      @spawned << trigger
    end

    # Processes the trigger and closes it; returns the ids of the new triggers the same worker
    # may process right away.
    def process
      raise TreeError, "The node \"#{@trigger.getNodeId}\" is not in the tree." unless @node
      case @trigger.getAction
      when 'Root' then root unless @trigger.getMode == 'Terminative'
      when 'Update' then update
      when 'Complete' then complete
      else raise InvalidTriggerError, "Unknown trigger action \"#{@trigger.getAction}\"."
      end
      @trigger.setStatus('Closed')
      @adapter.saveTrigger(@trigger)
      @follow
    end

    private

    def root
      task = @execution.getTasks.find do |t|
        t.getNodeId == @node.id && t.getLoopIndex == @loop_index && t.getBranchId == @trigger.getBranchId
      end
      # The node already ran: a managed (retried) trigger only follows its connectors again.
      return follow(task.getStatus == 'Closed' ? %w(Create Complete) : %w(Create)) if task && @trigger.getManagementAction
      return if task
      skip = @trigger.getManagementAction == 'Skip Task'
      parameters = {}
      @node.parameters.each do |id, template|
        parameters[id] = evaluate(NodeParameterError, "parameter \"#{id}\"") { bindings.erb(template) }
      end unless skip
      defer if @node.defers
      started = Time.now
      results = skip ? {} : execute(parameters)
      task = Task.new
      task.setExecution(@execution)
      task.setBranchId(@trigger.getBranchId)
      task.setDefinitionId(@node.definition_id)
      task.setDuration(((Time.now - started) * 1000).round)
      task.setLoopIndex(@loop_index)
      task.setNodeId(@node.id)
      task.setNodeName(@node.name)
      task.setResults(KineticTask.results_xml(results))
      task.setStatus(@token ? 'Deferred' : 'Closed')
      task.setToken(@token)
      task.setVisible(@node.visible)
      @adapter.saveTask(task)
      bindings.results[@node.name] = results
      @spawned.each do |spawned|
        due = spawned.getScheduledAt.nil? || spawned.getScheduledAt.getTime <= java.lang.System.currentTimeMillis
        @adapter.saveTrigger(spawned)
        @follow << spawned.getId if due
      end
      node_message(task, 'Create')
      node_message(task, 'Complete') unless @token
      follow(@token ? %w(Create) : %w(Create Complete))
    end

    def update
      task = deferred_task
      message(task, 'Deferred', 'Update', @trigger.getMessage)
      node_message(task, 'Update')
      follow(%w(Update), @trigger.getId)
    end

    def complete
      task = deferred_task
      if task.getStatus != 'Closed'
        task.setDeferredResults(@trigger.getResults)
        task.setStatus('Closed')
        @adapter.saveTask(task)
        message(task, 'Deferred', 'Complete', @trigger.getMessage)
        node_message(task, 'Complete')
      elsif !@trigger.getManagementAction
        raise InvalidTriggerError, "The deferred task of token \"#{@trigger.getToken}\" is already complete."
      end
      follow(%w(Complete), task.getBranchId)
    end

    def deferred_task
      task = @trigger.getToken && @adapter.retrieveTask(Task::TOKEN.equalTo(@trigger.getToken))
      task or raise InvalidTriggerError, "No deferred task has the token \"#{@trigger.getToken}\"."
    end

    def handler_record
      @record ||= @engine.handlers.record(@adapter, @node.definition_id)
    end

    def execute(parameters)
      handler = @engine.handlers.build(@node.definition_id, handler_record, parameters, self)
      handler.execute
    rescue Error
      raise
    rescue StandardError, ScriptError => e
      raise HandlerError, "#{e.class}: #{e.message}", e.backtrace
    end

    # Creates the triggers of the connectors of the given types whose conditions hold.
    def follow(types, branch_id = @trigger.getBranchId)
      targets = @node.connectors.select do |connector|
        condition = connector.value.to_s
        types.include?(connector.type) && (condition.strip.empty? ||
          evaluate(ConnectorError, "connector to \"#{connector.to}\"") { bindings.instance_eval(condition) })
      end
      targets.map { |connector| @tree.nodes[connector.to] }.compact.each do |target|
        trigger = Trigger.new
        trigger.setExecution(@execution)
        trigger.setAction('Root')
        trigger.setBranchId(branch_id)
        trigger.setLoopIndex(@loop_index)
        trigger.setMessage(@trigger.getMessage)
        trigger.setNodeId(target.id)
        trigger.setNodeName(target.name)
        trigger.setOriginator("ENGINE Connector from \"#{@node.name}\"")
        record = @engine.handlers.record(@adapter, target.definition_id)
        trigger.setSelectionCriterion(record && record.getSelectionCriterion)
        trigger.setStatus('New')
        @adapter.saveTrigger(trigger)
        @follow << trigger.getId if trigger.getSelectionCriterion == @trigger.getSelectionCriterion
      end
    end

    def node_message(task, action)
      template = @node.messages[action].to_s
      return if template.strip.empty?
      message(task, 'Node', action, evaluate(NodeMessageError, "#{action} message") { bindings.erb(template) })
    end

    def message(task, type, action, text)
      return if text.to_s.empty?
      message = TaskMessage.new
      message.setTask(task)
      message.setType(type)
      message.setAction(action)
      message.setText(text)
      @adapter.saveTaskMessage(message)
    end

    def evaluate(error, what)
      yield
    rescue NameError => e
      raise UnknownVariableError, "Node \"#{@node.name}\", #{what}: #{e.message}"
    rescue StandardError, ScriptError => e
      raise error, "Node \"#{@node.name}\", #{what}: #{e.message}"
    end

    def bindings
      @bindings ||= Bindings.new(self)
    end
  end

  # The variables node parameters, messages and connector conditions see:
  # @source, @run, @trigger, @inputs and @results ({node name => {result name => value}}).
  class Bindings
    attr_reader :results

    def initialize(branch)
      run = branch.execution
      tree = run.getTree
      data = run.getSourceData
      parent = run.getParentExecution
      @source = { 'Name' => tree.getSourceRoot.getName, 'Group' => tree.getSourceGroup,
                  'Id' => run.getSourceId, 'Data' => data && data.getContent }
      @run = { 'Id' => run.getId.to_s, 'Parent Run Id' => parent && parent.getId.to_s, 'Token' => run.getToken }
      @trigger = { 'Message' => branch.trigger.getMessage }
      @inputs = KineticTask.results_hash(run.getInputs)
      @results = run.getTasks.each_with_object({}) do |task, results|
        results[task.getNodeName] =
          KineticTask.results_hash(task.getResults).merge(KineticTask.results_hash(task.getDeferredResults))
      end
    end

    def erb(template)
      ERB.new(template, nil, '-').result(binding)
    end
  end
end
