# The Kinetic Task engine library, loaded by com.norlelio.task.Engine into its own JRuby
# container. Loading it defines the classes only: nothing here touches the database.
require 'java'
require 'json'
require 'erb'
require 'securerandom'
require 'rexml/document'

require 'kinetic_task/java'
require 'kinetic_task/version'
require 'kinetic_task/info'
require 'kinetic_task/errors'
require 'kinetic_task/models'
require 'kinetic_task/handlers'
require 'kinetic_task/consumer/base'
require 'kinetic_task/consumer/adhoc'
require 'kinetic_task/branch'
require 'kinetic_task/engine'
