module KineticTask
  module Consumer
    # A source consumer: the engine side of a source type ("Adhoc", "Kinetic Task", ...). A
    # consumer class registers under its type name; a source of that type gets an instance,
    # built with the source and its (decrypted) property values.
    class Base
      @@registered = {}

      # The consumer classes by source type name.
      def self.registered
        @@registered
      end

      def self.register(type)
        @@registered[type] = self
      end

      # The consumer of a source, or nil when its type is not registered.
      def self.prepare(source, properties)
        consumer = @@registered[source.getType]
        consumer && consumer.new(source, properties)
      end

      # The properties a source of this type is configured with: Hashes with the String keys
      # name, description, type ("encrypted" or plain), required ("true"/"false") and default.
      def self.configurable_properties
        []
      end

      def self.allows_multiple_sources
        false
      end

      def initialize(source, properties)
        @source_name, @properties = source.getName, properties
      end

      # nil when the source is configured well, else a message.
      def validate
        nil
      end

      # The bindings ({group => {label => value}}) the trees of a source group may use.
      def retrieve_binding_definition(source_group)
        {}
      end

      # The bindings of a tree linked to a platform item.
      def retrieve_linked_binding_definition(platform_item_type, platform_item_id, event)
        {}
      end
    end
  end
end
