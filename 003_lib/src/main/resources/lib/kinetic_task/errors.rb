module KineticTask
  # A run error; its class names the TaskException type ("Handler Error" for HandlerError).
  class Error < StandardError
    def type_name
      self.class.name.split('::').last.gsub(/(?<=[a-z])(?=[A-Z])/, ' ')
    end
  end

  %w(ConnectorError HandlerError InvalidTriggerError MissingHandlerError MissingRoutineError
     NodeMessageError NodeParameterError TreeError UnidentifiedError UnknownVariableError).each do |name|
    const_set(name, Class.new(Error))
  end
end
