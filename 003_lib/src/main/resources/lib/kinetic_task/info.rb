module KineticTask
  # Facts about the engine's host and library, shown in the engine details.
  module Info
    def self.host_info
      address = java.net.InetAddress.getLocalHost
      "#{address.getHostName} (#{address.getHostAddress})"
    end

    def self.application_directory
      File.dirname(File.dirname(__FILE__))
    end

    def self.current_working_directory
      Dir.pwd
    end

    def self.load_path
      $LOAD_PATH.join(File::PATH_SEPARATOR)
    end
  end
end
