/*
 * Collects the sender and subject of a notification email. The from address pairs the configured
 * server's mail email with the instance display name, the user name is the current organization's
 * name, and the subject names the project or branch.
 */
package app.notify;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPServer;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import app.naming.ProjectNameFormatter;
import app.project.InstanceConfig;
import app.install.AuthConfig;

class EmailHeader {

    public final String fromName;
    public final String userName;
    public final String subject;
    public final InternetAddress fromAddress;

    public EmailHeader(TWProject project, TWBranch branch) throws UnsupportedEncodingException, AddressException {
        VPServer server = AuthConfig.getServer();

        fromName = InstanceConfig.getInstance().getDisplayName();
        fromAddress = new InternetAddress(server.getMailServerEmail(), fromName);
        userName = InstanceConfig.getCurrentOrganization().getName();
        // A branch subject uses the branch's parent project plus the branch name in brackets; for
        // example, formatted name Shop and branch dev give "Shop [dev]".
        if (branch != null) {
            subject = ProjectNameFormatter.format(branch.gettWProject()) + " [" + branch.getBranchName() + "]";
        }
        else {
            subject = ProjectNameFormatter.format(project);
        }
    }
}
