# Stand-in for the ArsModels Ruby library (models of a Remedy ARS server, which cannot be had
# here): only its version. com.norlelio.task.Engine looks this file up and puts its directory on
# the engine's load path, so that handlers may require 'ars_models'.
module ArsModels
  VERSION = Java::ComNorlelioArsmodels::Version.getVersion
end
