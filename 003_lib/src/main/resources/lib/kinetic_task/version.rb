module KineticTask
  VERSION = Java::ComNorlelioTask::Version.getVersion
  BUILD_DATE = Java::ComNorlelioTask::Version.getReleaseDate
end
