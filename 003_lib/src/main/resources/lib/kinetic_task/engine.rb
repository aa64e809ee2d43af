module KineticTask
  # The engine (the "poller" of com.norlelio.task.Engine). Each polling pass queries the New
  # and Unpaused triggers that are due and match the engine's trigger query, and the worker
  # threads ("Max Threads") process them; a worker goes on at once with the triggers its
  # branch created. #start polls in a background thread until #stop; #run polls on the calling
  # thread as #options say (:iterations, 0 for no end, and :sleep seconds between passes).
  class Engine
    attr_reader :adapter, :awaited_runs, :core_space, :handlers, :options, :status, :status_message

    def initialize(config, adapter)
      @adapter = adapter
      @core_space = config['core_space'] || {}
      poller = config['poller'] || {}
      @options = { iterations: poller['loops'], sleep: poller['sleep_delay'] }
      @threads = [poller['threads'].to_i, 1].max
      @trigger_query = poller['trigger_query'].to_s.strip
      @awaited_runs = AwaitedRunCache.new
      @handlers = Handlers.new(config)
      @consumers, @trees = {}, {}
      @status = 'Stopped'
      @mutex, @wakeup = Mutex.new, ConditionVariable.new
    end

    def start
      @mutex.synchronize do
        unless @thread
          @status, @stopping = 'Running', false
          @thread = Thread.new do
            begin
              run
            ensure
              @mutex.synchronize { @thread, @stopping, @status = nil, false, 'Stopped' }
            end
          end
        end
        @status
      end
    end

    # Stops polling; unless asynchronous, waits until the current pass is done.
    def stop(asynchronous)
      thread = @mutex.synchronize do
        @status, @stopping = 'Stopping', true if @thread
        @wakeup.broadcast
        @thread
      end
      thread.join if thread && !asynchronous
      @status
    end

    def run
      iterations, delay = @options[:iterations].to_i, @options[:sleep].to_f
      count = 0
      until @stopping
        poll
        count += 1
        break if iterations > 0 && count >= iterations
        @mutex.synchronize do
          @wakeup.wait(@mutex, delay) unless @offered || @stopping
          @offered = false
        end
      end
    end

    # Wakes the poller for a trigger that was just saved.
    def offer(trigger)
      @mutex.synchronize do
        @offered = true
        @wakeup.signal
      end
    end

    def integrated_tasks
      @handlers.integrated_tasks
    end

    def get_updated_tasks(adapter)
      @handlers.updated(adapter)
    end

    def get_consumer(source)
      @mutex.synchronize do
        @consumers[source.getId] ||= Consumer::Base.prepare(source, source.getProperties.each_with_object({}) do |p, values|
          values[p.getName] = p.isEncrypted ? p.getValue(@handlers.encrypter) : p.getValue
        end)
      end
    end

    def configure_consumer(source, consumer)
      @mutex.synchronize { @consumers[source.getId] = consumer }
    end

    def remove_consumer(source)
      @mutex.synchronize { @consumers.delete(source.getId) }
    end

    # The parsed XML of a tree, kept until the tree changes.
    def tree_model(tree)
      @mutex.synchronize do
        cached = @trees[tree.getId]
        unless cached && cached[0] == tree.getCommitIndex
          cached = @trees[tree.getId] = [tree.getCommitIndex, Models::Tree.new(tree.getXml)]
        end
        cached[1]
      end
    end

    private

    def poll
      ids = with_session { @adapter.retrieveTriggers(false, 3, query.to_java(Clause)).map(&:getId) }
      queue = Queue.new
      ids.each { |id| queue << id }
      Array.new([@threads, ids.size].min) { Thread.new { work(queue) } }.each(&:join)
      @status_message = nil
    rescue StandardError, ScriptError => e
      message = "#{e.class}: #{e.message}"
      system_error('Polling Error', e) unless message == @status_message
      @status_message = message
    end

    def query
      expressions = [Clause.or(Trigger::STATUS.equalTo('New'), Trigger::STATUS.equalTo('Unpaused')),
                     Trigger::TREE_IS_ACTIVE.equalTo(true), Trigger::SCHEDULED_AT.lessThan(java.util.Date.new)]
      expressions << KqlExpressionBuilder.parse(Trigger.java_class, @trigger_query) unless @trigger_query.empty?
      [Clause.and(*expressions), Clause.orderBy(Trigger::SCHEDULED_AT.ascending, Trigger::ID.ascending), Clause.limit(100)]
    end

    def work(queue)
      pending = []
      until @stopping
        pending << queue.pop(true) if pending.empty?
        pending.concat(process(pending.shift))
      end
    rescue ThreadError # the queue is empty
    end

    # Claims and processes a trigger; returns the ids of the triggers to process next.
    def process(id)
      with_session do
        trigger = @adapter.retrieveTrigger(id)
        return [] unless trigger && %w(New Unpaused).include?(trigger.getStatus)
        run = trigger.getExecution
        @awaited_runs.incrementActiveWorkers(run.getId)
        begin
          branch = Branch.new(self, trigger)
          flag = branch.pause_flag if trigger.getStatus == 'New' && trigger.getAction == 'Root'
          trigger.setStatus(flag ? 'Paused' : 'Work In Progress')
          trigger.setFlags(flag) if flag
          trigger.setEngineIdentification(identification)
          begin
            @adapter.saveTrigger(trigger)
          rescue StaleRecordException # another worker claimed it
            return []
          end
          return [] if flag
          branch.process.tap { finish(run) }
        rescue StandardError, ScriptError => e
          failure(id, e)
          []
        ensure
          @awaited_runs.decrementActiveWorkers(run.getId)
        end
      end
    end

    # Marks the run Completed when none of its triggers and tasks is open.
    def finish(run)
      id = run.getId
      return if @adapter.countTriggers(Clause.and(Trigger::EXECUTION_ID.equalTo(id), Trigger::STATUS.notEqualTo('Closed'))) > 0
      return if @adapter.countTasks(Clause.and(Task::EXECUTION_ID.equalTo(id), Task::STATUS.notEqualTo('Closed'))) > 0
      run.setStatus('Completed')
      @adapter.saveExecution(run)
    rescue StaleRecordException # the run changed meanwhile
    end

    # Records a run error: the trigger is Failed until an error action manages it.
    def failure(id, error)
      KineticTask.logger.warn("Trigger #{id} failed: #{error.message}")
      @adapter.clearSession
      @adapter.openSession
      trigger = @adapter.retrieveTrigger(id)
      run = trigger.getExecution
      trigger.setStatus('Failed')
      @adapter.saveTrigger(trigger)
      exception = task_exception(error.is_a?(Error) ? error.type_name : 'Unidentified Error', error)
      exception.setRelatedItem1Type('KineticTask::Models::ManagementTrigger')
      exception.setRelatedItem1Id(id.to_s)
      exception.setRelatedItem2Type(Models::Tree::Node.name)
      exception.setRelatedItem2Id(trigger.getNodeId)
      exception.setTreeId(run.getTree.getId)
      exception.setExecution(run)
      @adapter.saveTaskException(exception)
      @awaited_runs.completeExceptionally(run.getId, exception.getSummary)
      system_tree('Run Error', exception) unless run.getTree.getSourceRoot.getName == 'Kinetic Task'
    rescue StandardError, ScriptError => e
      system_error('Processing Error', e)
    end

    def system_error(type, error)
      KineticTask.logger.error("#{type}: #{error.message}")
      with_session do
        exception = task_exception(type, error)
        @adapter.saveTaskException(exception)
        system_tree('System Error', exception)
      end
    rescue StandardError => e
      KineticTask.logger.error("Unable to record the #{type}: #{e.message}")
    end

    # Starts the "Kinetic Task" source trees of the error's group with the error as source data.
    def system_tree(type, exception)
      run = exception.getExecution
      @adapter.callSystemTree(type, JSON.generate(
        'Error Id' => exception.getId, 'Type' => exception.getType, 'Summary' => exception.getSummary,
        'Run Id' => run && run.getId, 'Node Id' => exception.getRelatedItem2Id))
    end

    def task_exception(type, error)
      exception = TaskException.new
      exception.setType(type)
      exception.setStatus('Active')
      exception.setSummary(error.message.to_s[0, 2000])
      exception.setText(([error.message] + Array(error.backtrace)).join("\n"))
      exception.setEngineIdentification(identification)
      exception
    end

    def identification
      @host ||= Info.host_info
      "#{@host} #{java.lang.Thread.currentThread.getName}"
    end

    def with_session
      opened = !@adapter.hasSession
      @adapter.openSession if opened
      yield
    ensure
      @adapter.clearSession if opened
    end
  end
end
