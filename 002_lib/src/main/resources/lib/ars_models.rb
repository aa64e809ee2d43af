# The ArsModels library: com.norlelio.task.Engine puts its directory on the engine's load path.
module ArsModels
  VERSION = Java::ComNorlelioArsmodels::Version.getVersion
end
