package app.session;

import com.vp.vpserver.server.model.VPUser_TWProject;

import java.util.Comparator;

import core.log.Log2;

final class VPUserProjectNameComparator implements Comparator
{
	public int compareUserNames(VPUser_TWProject vpp1, VPUser_TWProject vpp2)
	{
		try
		{
			// Names are compared ignoring case.
			return vpp1.getvPUser().getInfo().getName().
					compareToIgnoreCase(vpp2.getvPUser().getInfo().getName());
		} catch (Exception x)
		{
			// A missing user, info or name is logged and the two entries count as equal, so one
			// bad entry does not abort a sort.
			Log2.warn(x);
			return 0;
		}
	}

	@Override
	public int compare(Object o1, Object o2) 
	{
		return compareUserNames((VPUser_TWProject) o1, 
				(VPUser_TWProject) o2);
	}
}
