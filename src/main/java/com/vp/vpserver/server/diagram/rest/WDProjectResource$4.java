package com.vp.vpserver.server.diagram.rest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.publish.MultipartConverter;

import core.log.Log2;
import lib.io.FileCopier;

class WDProjectResource$4 implements Runnable {
	final WDProjectResource diagramOnlineResource;

	WDProjectResource$4(WDProjectResource diagramOnlineResource, String documentId, File fileObject, String diagramName, File out) {
		this.diagramOnlineResource = diagramOnlineResource;
		this.documentId = documentId;
		this.fileObject = fileObject;
		this.diagramName = diagramName;
		this.out = out;
	}

	final String documentId;
	final File fileObject;
	final String diagramName;
	final File out;

	@Override
	public void run() {
		try {
			byte[] bytes = MultipartConverter.convertFile(documentId, fileObject, diagramName);
			OutputStream outstream = new FileOutputStream(out);
			try {
				FileCopier.copy(new ByteArrayInputStream(bytes), outstream);
			} finally {
				outstream.close();
			}
		} catch (Exception e) {
			Log2.error("Failed on synchronize thumbnail from office-document (when creating) to its 'webdiagram': "
					+ fileObject.getAbsolutePath());
			Log2.logException(e);
		}
	}
}
