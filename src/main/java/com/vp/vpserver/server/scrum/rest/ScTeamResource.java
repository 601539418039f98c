package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.model.ScTeam;
import com.vp.vpserver.shared.scrum.ScTeamDTO;

/**
 * The teams of scrum projects.
 */
public class ScTeamResource {

	private ScTeamResource() {
	}

	/**
	 * The team as the pages get it.
	 */
	public static ScTeamDTO toDTO(ScTeam team) {
		ScTeamDTO dto = new ScTeamDTO();
		dto.setId(team.getTeamId());
		dto.setName(team.getName());
		return dto;
	}
}
