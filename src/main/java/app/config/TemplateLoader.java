package app.config;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the mail templates shipped in the class path folder /templates (for example
 * /templates/invite.txt and /templates/invite.html).
 */
public class TemplateLoader
{
	private static final TemplateLoader INSTANCE = new TemplateLoader();

	public static TemplateLoader getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @param names template paths relative to the templates folder
	 * @return each template's UTF-8 text, in the order of the names
	 * @throws FileNotFoundException when a template does not exist
	 */
	public String[] loadTemplates(String... names) throws IOException
	{
		String[] texts = new String[names.length];
		for (int i = 0; i < names.length; i++)
		{
			InputStream in = TemplateLoader.class.getResourceAsStream("/templates/" + names[i]);
			if (in == null)
			{
				throw new FileNotFoundException("Mail template not found: " + names[i]);
			}
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				{
					out.write(buffer, 0, n);
				}
				texts[i] = new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
		}
		return texts;
	}
}
