require 'net/http'

# Creates a submission in the Kinetic Core space of the Kinetic Core identity store (the
# engine's core_space: the space URL and a space admin's credentials, the password encrypted):
# POST <space url>/submissions, HTTP Basic, with the form and its values as a JSON object.
class SystemSubmissionCreateV1
  def initialize(parameters, info, branch)
    @parameters, @space, @encrypter = parameters, branch.engine.core_space, branch.engine.handlers.encrypter
  end

  def execute
    server = @space['server'].to_s
    raise 'No Kinetic Core space: the identity store is not the Kinetic Core identity store.' if server.empty?
    uri = URI("#{server.chomp('/')}/submissions")
    request = Net::HTTP::Post.new(uri, 'Content-Type' => 'application/json')
    request.basic_auth(@space['username'].to_s, @space['password'] ? @encrypter.decrypt(@space['password']) : '')
    values = @parameters['values'].to_s.strip
    request.body = JSON.generate('form' => @parameters['form'], 'values' => values.empty? ? {} : JSON.parse(values))
    response = Net::HTTP.start(uri.host, uri.port, use_ssl: uri.scheme == 'https') { |http| http.request(request) }
    raise "The Kinetic Core space answered #{response.code}: #{response.body}" unless response.is_a?(Net::HTTPSuccess)
    { 'Submission Id' => JSON.parse(response.body)['submission']['id'].to_s }
  end
end
