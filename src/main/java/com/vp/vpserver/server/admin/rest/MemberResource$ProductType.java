/*
 * Lists five product types as plain constants with no fields or behaviour.
 */
package com.vp.vpserver.server.admin.rest;

enum MemberResource$ProductType
{
	Online,
	Forms,
	Tabular,
	Infoart,
	Vp
}
