/*
 * Accepts regular files named with the diagram id alone or the id, a dash and an integer, followed
 * by .thumbnail; these are the names WebDiagramFiles.getThumbnailFile produces, and the match is
 * case-sensitive.
 */
package app.publish;

import java.io.File;
import java.io.FileFilter;

final class ThumbnailFileFilter implements FileFilter {
	final int diagramId;
	
	ThumbnailFileFilter(int diagramId)
	{
		this.diagramId = diagramId;
	}
	
	@Override
	public boolean accept(File f)
	{
		if (!f.isFile()) return false;
		
		String fileNameLowerCase = f.getName();
		if (!fileNameLowerCase.endsWith(".thumbnail")) return false;
		
		// For id 7, 7.thumbnail and 7-2.thumbnail pass, while 7-x.thumbnail and 70.thumbnail fail.
		if (fileNameLowerCase.equals(String.valueOf(this.diagramId) + ".thumbnail")) return true;
		
		if (fileNameLowerCase.startsWith(String.valueOf(this.diagramId) + "-"))
		{
			String n = fileNameLowerCase.substring(String.valueOf(this.diagramId).length() + 1, fileNameLowerCase.length() - ".thumbnail".length());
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
