// Stand-in for the SMTP server the program mails through (service.MailService): GreenMail's SMTP server on
// its own address, accepting any user with or without AUTH (no STARTTLS offered, so a "use TLS" setting
// falls back to plain), keeping the received messages for a test.
package stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.List;
import javax.mail.internet.MimeMessage;

public class SmtpStub implements AutoCloseable {
    private final GreenMail greenMail;

    /** SMTP on 127.0.0.51:25. */
    public SmtpStub() {
        this("127.0.0.51", 25);
    }

    public SmtpStub(String address, int port) {
        greenMail = new GreenMail(new ServerSetup(port, address, ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
    }

    public void start() {
        greenMail.start();
    }

    public void stop() {
        greenMail.stop();
    }

    @Override
    public void close() {
        stop();
    }

    /** The messages received so far, in order. */
    public List<MimeMessage> received() {
        return List.of(greenMail.getReceivedMessages());
    }

    /** Waits up to timeoutMillis until at least count messages have arrived; true if they did. */
    public boolean waitFor(int count, long timeoutMillis) {
        return greenMail.waitForIncomingEmail(timeoutMillis, count);
    }
}
