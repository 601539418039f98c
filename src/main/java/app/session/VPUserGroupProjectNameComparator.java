/*
 * Orders group-project links by group name, ignoring case. If reading either name throws, the
 * failure is logged and the pair compares as equal, so the sort carries on.
 */
package app.session;

import com.vp.vpserver.server.model.VPUserGroup_TWProject;

import java.util.Comparator;

import core.log.Log2;

final class VPUserGroupProjectNameComparator implements Comparator
{
	public int compareGroupNames(VPUserGroup_TWProject vpp1, VPUserGroup_TWProject vpp2)
	{
		try
		{
			return vpp1.getvPUserGroup().getName().
					compareToIgnoreCase(vpp2.getvPUserGroup().getName());
		} catch (Exception x)
		{
			Log2.warn(x);
			return 0;
		}
	}

	@Override
	public int compare(Object o1, Object o2) 
	{
		return compareGroupNames((VPUserGroup_TWProject) o1, 
				(VPUserGroup_TWProject) o2);
	}
}
