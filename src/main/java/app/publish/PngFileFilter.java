/*
 * Accepts regular files named with the diagram id, a dash, an integer and .png, the names
 * WebDiagramFiles.getThumbnailPngFile produces; the match is case-sensitive.
 */
package app.publish;

import java.io.File;
import java.io.FileFilter;

final class PngFileFilter implements FileFilter {
	final int diagramId;
	
	PngFileFilter(int diagramId)
	{
		this.diagramId = diagramId;
	}
	
	@Override
	public boolean accept(File f)
	{
		if (!f.isFile()) return false;
		
		String fileNameLowerCase = f.getName();
		if (!fileNameLowerCase.endsWith(".png")) return false;
		
		// For id 12, 12-3.png passes, while 12.png, 12-a.png, 12-.png and 123-4.png fail.
		if (fileNameLowerCase.startsWith(String.valueOf(this.diagramId) + "-"))
		{
			String n = fileNameLowerCase.substring(String.valueOf(this.diagramId).length() + 1, fileNameLowerCase.length() - ".png".length());
			try
			{
				Integer.parseInt(n);
				return true;
			}
			catch (NumberFormatException nfe)
			{
				return false;
			}
		}
		return false;
	}
}
