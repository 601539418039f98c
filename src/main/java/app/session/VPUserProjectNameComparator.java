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
			// A missing user, info or name is logged and sorts before any named entry, so one
			// bad entry does not abort a sort.
			Log2.warn(x);
			String n1 = nameOf(vpp1);
			String n2 = nameOf(vpp2);
			if (n1 == null)
				return n2 == null ? 0 : -1;
			if (n2 == null)
				return 1;
			return n1.compareToIgnoreCase(n2);
		}
	}

	private static String nameOf(VPUser_TWProject vpp)
	{
		if (vpp == null || vpp.getvPUser() == null || vpp.getvPUser().getInfo() == null)
			return null;
		return vpp.getvPUser().getInfo().getName();
	}

	@Override
	public int compare(Object o1, Object o2) 
	{
		return compareUserNames((VPUser_TWProject) o1, 
				(VPUser_TWProject) o2);
	}
}
