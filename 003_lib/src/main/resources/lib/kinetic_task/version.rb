module KineticTask
  VERSION = Java::ComNorlelioTask::Version.getVersion
  BUILD_DATE = '2026-08-01'
end
