require 'fileutils'

module KineticTask
  # The handlers that run the nodes of trees. A handler is a class named after its definition
  # id (system_wait_v1 => SystemWaitV1) that <id>/handler/init.rb defines. It is built with the
  # evaluated node parameters (a Hash of Strings), the handler's info values (a Hash of Strings)
  # and the Branch running the node; #execute returns the task results (a Hash).
  # The integrated handlers live under lib/handlers/<id> (node.xml and handler/init.rb); stored
  # handlers are the packages (zip files) of TaskHandler records, used from the data directory.
  class Handlers
    INTEGRATED = %w(system_junction_v1 system_loop_head_v1 system_loop_tail_v1 system_start_v1
                    system_submission_create_v1 system_tree_call_v1 system_tree_return_v1 system_wait_v1)
    LIB = File.dirname(File.dirname(__FILE__))

    def initialize(config)
      @directory = File.join(config['data_directory'].to_s, 'handlers')
      @encryption_key = config['encryption_key']
      @loaded = {}
      @mutex = Mutex.new
    end

    # The integrated handlers, as Java TaskHandler records of type Integrated.
    def integrated_tasks
      @integrated_tasks ||= INTEGRATED.map do |id|
        xml = File.read(File.join(LIB, 'handlers', id, 'node.xml'))
        definition = REXML::Document.new(xml).root
        handler = TaskHandler.new(definition.attributes['name'], id, java.util.Date.new)
        handler.setDescription(definition.elements['description'].text.to_s.strip)
        handler.setStatus('Active')
        handler.setType('Integrated')
        handler.setXml(xml)
        handler
      end
    end

    # The TaskHandler record of a stored handler; nil for integrated handlers and routines.
    def record(adapter, definition_id)
      return nil if integrated?(definition_id)
      adapter.retrieveTaskHandler(TaskHandler::DEFINITION_ID.equalTo(definition_id))
    end

    # Builds the handler of a node: routines are run by system_tree_call_v1.
    def build(definition_id, record, parameters, branch)
      if record
        load_package(record)
        encrypted = record.getProperties.any?(&:isEncrypted)
        info = record.getPropertyValueMap(encrypted ? encrypter : nil).to_hash
      else
        definition_id = 'system_tree_call_v1' if definition_id.start_with?('routine_')
        raise MissingHandlerError, "The \"#{definition_id}\" handler does not exist." unless integrated?(definition_id)
        require "handlers/#{definition_id}/handler/init"
        info = {}
      end
      Object.const_get(definition_id.split('_').map(&:capitalize).join).new(parameters, info, branch)
    end

    # The stored handlers whose package changed since the engine loaded it.
    def updated(adapter)
      @loaded.map { |id, changed| [record(adapter, id), changed] }
             .select { |handler, changed| handler && handler.getZipChangedAt.getTime != changed }
             .map(&:first)
    end

    # Decrypts the encrypted values of handler and source properties.
    def encrypter
      @encrypter ||= StringEncrypter.new(@encryption_key)
    end

    private

    def integrated?(definition_id)
      INTEGRATED.include?(definition_id) || definition_id.start_with?('routine_')
    end

    # Writes the package beside the data directory and loads its handler/init.rb from there;
    # again only when the package changed (TaskHandler.zipChangedAt).
    def load_package(record)
      id, changed = record.getDefinitionId, record.getZipChangedAt.getTime
      @mutex.synchronize do
        return if @loaded[id] == changed
        FileUtils.mkdir_p(@directory)
        zip = File.join(@directory, "#{id}-#{changed}.zip")
        File.binwrite(zip, String.from_java_bytes(record.getZip))
        init = Dir.glob("file:#{zip}!/**/handler/init.rb").min_by(&:length)
        raise MissingHandlerError, "The \"#{id}\" handler package has no handler/init.rb." unless init
        load init
        @loaded[id] = changed
      end
    end
  end
end
