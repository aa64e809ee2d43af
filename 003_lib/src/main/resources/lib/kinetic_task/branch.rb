module KineticTask
  # Processes one claimed trigger of a run. A Root trigger runs its node: the node's parameters
  # are evaluated, its handler executes and a Task records the results (a deferred task keeps a
  # token instead of closing). An Update or Complete trigger acts on the deferred task its token
  # names. Then each connector of the node whose type fits and whose condition holds gets a New
  # Root trigger for its target node.
  # A loop head runs the nodes of its loop once per item of its data set, each item at a loop
  # index of its own below the head's ("/" holds "/0/", "/1/", ...); the loop tail goes on at the
  # head's index once every item arrived. A junction goes on once each node leading into it
  # arrived. A Terminative trigger (a cancelled branch) runs no node but goes on to the
  # junctions and loop tails ahead, which count it; they go on cancelled if no arrival was active.
  class Branch
    attr_reader :engine, :adapter, :trigger, :execution, :node, :loop_index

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

    # The items a loop head runs its loop for.
    def iterate(items)
      @items = items
    end

    # Processes the trigger and closes it; returns the ids of the new triggers the same worker
    # may process right away.
    def process
      raise TreeError, "The node \"#{@trigger.getNodeId}\" is not in the tree." unless @node
      case @trigger.getAction
      when 'Root' then root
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
      terminative = @trigger.getMode == 'Terminative'
      if (@node.junction? || @node.loop_tail?) && !@trigger.getManagementAction
        terminative = gather(terminative)
        return if terminative.nil?
      end
      return cancel if terminative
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
      task = save_task(results, ((Time.now - started) * 1000).round)
      @spawned.each do |spawned|
        due = spawned.getScheduledAt.nil? || spawned.getScheduledAt.getTime <= java.lang.System.currentTimeMillis
        @adapter.saveTrigger(spawned)
        @follow << spawned.getId if due
      end
      node_message(task, 'Create')
      node_message(task, 'Complete') unless @token
      return loop_items if @items
      follow(@token ? %w(Create) : %w(Create Complete))
    end

    def save_task(results, duration)
      task = Task.new
      task.setExecution(@execution)
      task.setBranchId(@trigger.getBranchId)
      task.setDefinitionId(@node.definition_id)
      task.setDuration(duration)
      task.setLoopIndex(@loop_index)
      task.setNodeId(@node.id)
      task.setNodeName(@node.name)
      task.setResults(KineticTask.results_xml(results))
      task.setStatus(@token ? 'Deferred' : 'Closed')
      task.setToken(@token)
      task.setVisible(@node.visible)
      @adapter.saveTask(task)
      bindings.results[@node.name] = results
      task
    end

    # Runs the loop of a loop head once per item: a task of the head at the item's loop index
    # (results Index and Value) and the head's connectors from there. With no items the loop
    # tail goes on at once.
    def loop_items
      return trigger_node(@tree.loop_partner(@node.id, true)) if @items.empty?
      parent = @loop_index
      @items.each_with_index do |value, index|
        @loop_index, @bindings = "#{parent}#{index}/", nil
        save_task({ 'Index' => index.to_s, 'Value' => value.to_s }, 0)
        follow(%w(Create Complete))
      end
    end

    # Counts the trigger's arrival at a junction or loop tail in the TaskLock of its run, loop
    # index and node. A junction goes on once each node leading into it arrived; a loop tail
    # counts at the loop head's index and, once each item of the loop arrived, triggers itself
    # there. Returns whether the node goes on cancelled, or nil when it does not go on now.
    def gather(terminative)
      bindings # the run's tasks are loaded before a failed save may detach them
      if @node.loop_tail?
        head = @tree.loop_partner(@node.id, false)
        indexes = @execution.getTasks.select { |t| head && t.getNodeId == head.id }.map(&:getLoopIndex)
        parent = parent_index(@loop_index)
        return terminative unless indexes.include?(parent) # the tail at the head's own index
        lock = arrive(parent, terminative)
        trigger_node(@node, parent, lock.getActiveCount == 0) if count(lock) == indexes.count { |i| parent_index(i) == parent }
        return nil
      end
      lock = arrive(@loop_index, terminative)
      count(lock) == @tree.barrier_nodes(@node.id).size ? lock.getActiveCount == 0 : nil
    end

    def arrive(index, terminative)
      lock = @adapter.retrieveTaskLock(Clause.and(TaskLock::EXECUTION_ID.equalTo(@execution.getId),
        TaskLock::LOOP_INDEX.equalTo(index), TaskLock::NODE_ID.equalTo(@node.id)))
      unless lock
        lock = TaskLock.new
        lock.setExecutionId(@execution.getId)
        lock.setLoopIndex(index)
        lock.setNodeId(@node.id)
        lock.setActiveCount(0)
        lock.setTerminativeCount(0)
      end
      terminative ? lock.setTerminativeCount(lock.getTerminativeCount + 1) : lock.setActiveCount(lock.getActiveCount + 1)
      @adapter.saveTaskLock(lock)
      lock
    rescue StaleRecordException, UniquenessViolationException # another worker counted meanwhile
      retry
    end

    def count(lock)
      lock.getActiveCount + lock.getTerminativeCount
    end

    def parent_index(index)
      index.to_s.sub(%r{[^/]*/\z}, '')
    end

    # A cancelled branch runs no node: it goes on, cancelled, to the nodes the node leads to
    # (a loop head to its loop tail).
    def cancel
      targets = @node.loop_head? ? [@tree.loop_partner(@node.id, true)] : @node.connectors.map { |c| @tree.nodes[c.to] }
      targets.compact.uniq.each { |target| trigger_node(target, @loop_index, true) }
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
        # The task's other pending Complete triggers (a wait's scheduled one) have nothing left to complete.
        @adapter.retrieveTriggers(Clause.and(Trigger::TOKEN.equalTo(@trigger.getToken), Trigger::ACTION.equalTo('Complete'),
          Trigger::STATUS.equalTo('New'))).each { |pending| pending.setStatus('Closed'); @adapter.saveTrigger(pending) }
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
      targets.map { |connector| @tree.nodes[connector.to] }.compact.each { |target| trigger_node(target, @loop_index, false, branch_id) }
    end

    # Creates a New Root trigger for a node (none for nil).
    def trigger_node(target, loop_index = @loop_index, terminative = false, branch_id = @trigger.getBranchId)
      return unless target
      trigger = Trigger.new
      trigger.setExecution(@execution)
      trigger.setAction('Root')
      trigger.setBranchId(branch_id)
      trigger.setLoopIndex(loop_index)
      trigger.setMessage(@trigger.getMessage)
      trigger.setMode('Terminative') if terminative
      trigger.setNodeId(target.id)
      trigger.setNodeName(target.name)
      trigger.setOriginator("ENGINE Connector from \"#{@node.name}\"")
      record = @engine.handlers.record(@adapter, target.definition_id)
      trigger.setSelectionCriterion(record && record.getSelectionCriterion)
      trigger.setStatus('New')
      @adapter.saveTrigger(trigger)
      @follow << trigger.getId if trigger.getSelectionCriterion == @trigger.getSelectionCriterion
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
  # @source, @run, @trigger, @inputs and @results ({node name => {result name => value}} of the
  # tasks at the branch's loop index and the indexes that hold it, the innermost first).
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
      index = branch.loop_index
      tasks = run.getTasks.select { |task| index.start_with?(task.getLoopIndex.to_s) }
      @results = tasks.sort_by.with_index { |task, i| [task.getLoopIndex.to_s.length, i] }.each_with_object({}) do |task, results|
        results[task.getNodeName] =
          KineticTask.results_hash(task.getResults).merge(KineticTask.results_hash(task.getDeferredResults))
      end
    end

    def erb(template)
      ERB.new(template, nil, '-').result(binding)
    end
  end
end
