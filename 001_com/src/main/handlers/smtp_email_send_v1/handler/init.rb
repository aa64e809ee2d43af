require 'net/smtp'
require 'time'

# Sends a plain text email with Ruby's Net::SMTP. The parameters are from, to (addresses
# separated by commas), subject and body; the info values (handler properties) are the
# server, its port, tls ("true" for STARTTLS) and the username and password to sign in with.
class SmtpEmailSendV1
  def initialize(parameters, info, branch)
    @parameters, @info = parameters, info
  end

  def execute
    recipients = @parameters['to'].to_s.split(',').map(&:strip).reject(&:empty?)
    message_id = "<#{SecureRandom.uuid}@#{@info['server']}>"
    message = ["From: #{@parameters['from']}", "To: #{recipients.join(', ')}", "Subject: #{@parameters['subject']}",
               "Date: #{Time.now.rfc2822}", "Message-ID: #{message_id}", 'MIME-Version: 1.0',
               'Content-Type: text/plain; charset=UTF-8', '', @parameters['body'].to_s].join("\r\n")
    smtp = Net::SMTP.new(@info['server'], Integer(@info['port']))
    smtp.enable_starttls if @info['tls'] == 'true'
    user = @info['username'].to_s.empty? ? nil : @info['username']
    smtp.start('localhost', user, @info['password'], user && :plain) do |session|
      session.send_message(message, @parameters['from'], recipients)
    end
    { 'Message Id' => message_id }
  end
end
