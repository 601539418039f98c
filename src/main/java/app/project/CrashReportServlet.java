/*
 * Accepts crash reports over POST and keeps only those from known users. The CUSTOM_DATA parameter
 * is read as properties text, and its USER_LOGIN email must match at least one user record. An
 * accepted report is the full list of request parameters, one key='value' line each. It goes to
 * the log in debug mode and otherwise to its own file beside the log file.
 */
package app.project;

import com.vp.vpserver.server.model.VPUserInfoCriteria;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.criterion.Projections;

import core.log.Log2;
import core.util.TextFileWriter;

public class CrashReportServlet extends HttpServlet {
    
    protected void doPost(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException {
        // The type parameter becomes part of the report file name.
        String productVersion = request.getParameter("type");
        
        int allow = 0;
        String userLoginEmail = null;
        String customData = request.getParameter("CUSTOM_DATA");
        try {
            if(customData != null) {
                Properties pro = new Properties();
                pro.load(new StringReader(customData));
                userLoginEmail = pro.getProperty("USER_LOGIN");
                if(userLoginEmail != null) {
                    VPUserInfoCriteria criteria = new VPUserInfoCriteria();
                    criteria.email.eq(userLoginEmail);
                    criteria.setProjection(Projections.rowCount());
                    Object result = criteria.uniqueResult();
                    // A report is accepted only when the row count for that email is above zero. A
                    // missing USER_LOGIN, a zero count or any exception leaves allow at 0.
                    if( (result instanceof Number) && ((Number) result).intValue() > 0) 
                        allow = 1;
                }
            }
        } catch(Exception ex) {
            Log2.error(ex);
            
        }
        
        // A rejected report ends with no file written. It is logged as a warning only when
        // CUSTOM_DATA was sent.
        if(allow == 0) {
            if(customData != null) {
                Log2.warn("Unknown crash report from '"+customData+"', request via: " + request.getServerName());
            }
            return;
        }
    
        StringBuffer sb = new StringBuffer();
        Enumeration<String> enu = request.getParameterNames();
        while(enu.hasMoreElements()) {
            String key = enu.nextElement();
            String value = request.getParameter(key);
            sb.append(key);
            sb.append("='");
            sb.append(value);
            sb.append("'\n");
        }
        
        if(Log2.isDebugEnabled()) {
            Log2.info("============== Crash Report =============");
            Log2.info(sb.toString());
            Log2.info("============ Crash Report End ===========");
        } else {
            String filePrefix = "selritia_";
            if(productVersion != null) 
                filePrefix += productVersion.replaceAll("[/\\\\]", "_") + "_";
            // The name is the prefix, a 17-digit millisecond timestamp and ".log", so reports
            // written in different milliseconds get different names.
            String fname = filePrefix + (new SimpleDateFormat("yyyyMMddHHmmssSSS")).format(new Date()) + ".log";
            if(InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
                String domainPrefix = InstanceConfig.getCurrentOrganization().getDomain();
                // In cloud mode only the first label of the organization domain is kept. For
                // example, "team.host.org" gives the name prefix "team_".
                String[] arr = domainPrefix.split("\\.");
                if(arr != null && arr.length > 0)
                    domainPrefix = arr[0];
                fname = domainPrefix + "_" + fname;
            }
            File dest = new File(Log2.getLogFile().getParentFile(), fname);
            TextFileWriter.write(sb.toString(), dest.getAbsolutePath());
        }
    }

}
