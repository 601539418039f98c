/*
 * Registers the classes and shared provider instances of the web diagram JAX-RS application.
 * getClasses returns the Jackson feature and eleven resource classes, which the runtime creates
 * itself. getSingletons supplies one instance each of a GZip encoder, a GZip interceptor, the
 * Jackson mapper provider, a response filter and three exception mappers, which are shared by all
 * requests.
 */
package com.vp.vpserver.server.diagram.rest;

import com.vp.vpserver.server.rest.BadRequestExceptionMapper;
import com.vp.vpserver.server.rest.GZipInterceptor;
import com.vp.vpserver.server.rest.GeneralResponseFilter;
import com.vp.vpserver.server.rest.JacksonMapperProvider;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.message.GZipEncoder;

public class WebDiagramApplication extends Application {
	@Override
	public Set<Class<?>> getClasses() {
	      final Set<Class<?>> classes = new HashSet<Class<?>>();

	      classes.add(JacksonFeature.class);
	      
	      classes.add(WDProjectResource.class);
	      classes.add(WDPaletteResource.class);
	      classes.add(WDTagResource.class);
	      classes.add(WDFormResource.class);
	      classes.add(WDVpResource.class);
	      classes.add(WDShareResource.class);
	      classes.add(WDAssetResource.class);
	      classes.add(WDChatResource.class);
	      classes.add(WDDocumentLogResource.class);
	      classes.add(WDFlipbookResource.class);
	      classes.add(WDGalleryResource.class);
	      return classes;
	}
	
	@Override
	public Set<Object> getSingletons() {
		// A HashSet keeps no registration order, so no provider here can depend on being added
		// before another.
		final Set<Object> singletons = new HashSet<Object>();
		singletons.add(new GZipEncoder());
		singletons.add(new JacksonMapperProvider());
		singletons.add(new GeneralResponseFilter());
		singletons.add(new GZipInterceptor());
		singletons.add(new BadRequestExceptionMapper());
		singletons.add(new ForbiddenExceptionMapper());
		singletons.add(new PaymentRequiredExceptionMapper());
		return singletons;
	}

}
