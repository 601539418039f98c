/*
 * Empty final class that declares no fields or methods.
 */
package com.vp.vpserver.server.diagram.rest;

final class SyntheticMarkerB
{
}
