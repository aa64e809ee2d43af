# The Java classes the engine works with, and its logger.
module KineticTask
  %w(Execution SourceData Task TaskException TaskHandler TaskLock TaskMessage Tree Trigger).each do |name|
    const_set(name, Java::ComNorlelioTaskModels.const_get(name))
  end
  AwaitedRunCache = Java::ComNorlelioTask::AwaitedRunCache
  Clause = Java::ComNorlelioKql::Clause
  KqlExpressionBuilder = Java::ComNorlelioKqlParsing::KqlExpressionBuilder
  StaleRecordException = Java::ComNorlelioTaskAdapters::StaleRecordException
  UniquenessViolationException = Java::ComNorlelioTaskAdapters::UniquenessViolationException
  StringEncrypter = Java::ComNorlelioCoreV1Crypto::StringEncrypter
  # Sort items are public fields of a KQL field.
  class Java::ComNorlelioKqlModeling::Field
    field_reader :ascending
  end

  # The slf4j logger the Engine class prepares for the Ruby side.
  def self.logger
    @logger ||= org.slf4j.LoggerFactory.getLogger('com.norlelio.rb.KineticTask')
  end
end
