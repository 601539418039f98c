/*
 * Replacement for the content repository, the outside node server that ContentRepository.start
 * would launch beside this server and that answers at its /content-repository/ path (see
 * WDProjectResource.getContentRepositoryUrl). It keeps the models that the workflow and form code
 * write (ModelSyncer, RepositoryModelWriter) and answers what they read (GraphQlClient,
 * WorkflowLoader, RepositoryModelLoader, ModelContext), and the form collectors, submissions and
 * attachments that WDFormResource hands to browsers.
 *
 * Addresses, under /content-repository/:
 *   POST graphql/v1                 GraphQL (graphql-java), a bearer token of JwtTokens for the
 *                                   organization; mutations need its "update" claim:
 *                                   getModel(_id), listModels(modelType, ids, filter),
 *                                   createModel(_id, projectId, modelType, name, properties)
 *   GET  form/open/{org}/{collector}/{ip}   the collector's form and its submission counts
 *   POST form/submit                a submission (JSON) to a collector ("collectorId")
 *   POST attachment, GET attachment/{id}     files of submissions
 *   POST hook/vpserver              {"request":"calculateDiskUsage"}: the bytes of the submissions
 *                                   a project (key 0: the attachments), as forms.url is asked
 *
 * Every model is one JSON file {_id, projectId, modelType, name, properties} in
 * the organization's store (app.session.ContentRepository.store) under models; collectors are models of type
 * _FormCollector (properties formUuid, maxResponseCountByIp), submissions of type _FormSubmission.
 */
package stubs.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.auth0.jwt.interfaces.Payload;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.project.InstanceConfig;
import app.project.JwtTokens;
import app.session.ContentRepository;
import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLScalarType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

@WebServlet("/content-repository/*")
public class ContentRepositoryServlet extends HttpServlet {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static final String SCHEMA = "scalar JSON\n"
			+ "type Model { _id: String, projectId: Int, modelType: String, name: String, properties: JSON }\n"
			+ "type Query { getModel(_id: String!): Model\n"
			+ "  listModels(modelType: String, ids: [String], filter: JSON): [Model] }\n"
			+ "type Mutation { createModel(_id: String!, projectId: Int!, modelType: String!, name: String, properties: JSON): Model }\n";

	private final GraphQL graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(SCHEMA),
			RuntimeWiring.newRuntimeWiring().scalar(new GraphQLScalarType("JSON", "any JSON value", new JsonCoercing()))
					.type("Query", type -> type.dataFetcher("getModel", env -> load(org(env), env.getArgument("_id")))
							.dataFetcher("listModels", ContentRepositoryServlet::list))
					.type("Mutation", type -> type.dataFetcher("createModel", ContentRepositoryServlet::create)).build()))
			.build();

	/** The store of one organization: its models and attachments folders. */
	private static File folder(int orgId) {
		return ContentRepository.store(orgId);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = String.valueOf(request.getPathInfo());
		int org = InstanceConfig.getCurrentOrganizationId();
		if (path.equals("/graphql/v1")) {
			Payload token = JwtTokens.parseBearerToken(request.getHeader("Authorization"));
			if (token == null) {
				response.sendError(401, "A token of this organization is needed");
				return;
			}
			Map<?, ?> body = JSON.readValue(request.getInputStream(), Map.class);
			@SuppressWarnings("unchecked")
			Map<String, Object> variables = body.get("variables") instanceof Map ? (Map<String, Object>) body.get("variables") : Map.of();
			ExecutionResult result = graphQL.execute(ExecutionInput.newExecutionInput().query((String) body.get("query"))
					.operationName((String) body.get("operationName")).variables(variables).context(token).build());
			write(response, result.toSpecification());
		} else if (path.equals("/form/submit")) {
			Map<String, Object> submission = new LinkedHashMap<>(JSON.readValue(request.getInputStream(), Map.class));
			submission.put("ip", request.getRemoteAddr());
			Map<String, Object> collector = submission.get("collectorId") instanceof String ? load(org, (String) submission.get("collectorId")) : null;
			Map<String, Object> model = save(org, UUID.randomUUID().toString(), collector == null ? 0 : collector.get("projectId"),
					"_FormSubmission", null, submission);
			write(response, Map.of("_id", model.get("_id")));
		} else if (path.equals("/hook/vpserver")) {
			Map<String, Long> usage = new LinkedHashMap<>();
			for (Map<String, Object> model : models(org)) {
				if ("_FormSubmission".equals(model.get("modelType"))) {
					usage.merge(String.valueOf(model.get("projectId")), modelFile(org, (String) model.get("_id")).length(), Long::sum);
				}
			}
			File[] attachments = new File(folder(org), "attachments").listFiles();
			for (File file : attachments == null ? new File[0] : attachments) usage.merge("0", file.length(), Long::sum);
			write(response, usage);
		} else if (path.equals("/attachment")) {
			String id = UUID.randomUUID().toString();
			File file = new File(folder(org), "attachments/" + id);
			file.getParentFile().mkdirs();
			try (InputStream in = request.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			write(response, Map.of("id", id));
		} else {
			response.sendError(404);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String[] path = String.valueOf(request.getPathInfo()).split("/");
		if (path.length == 6 && path[1].equals("form") && path[2].equals("open")) {
			int org = Integer.parseInt(path[3]);
			Map<String, Object> collector = load(org, path[4]);
			if (collector == null || !"_FormCollector".equals(collector.get("modelType"))) {
				response.setStatus(404);
				response.getWriter().println("Collector " + path[4] + " not found");
				return;
			}
			Map<?, ?> properties = (Map<?, ?>) collector.get("properties");
			int count = 0, countByIp = 0;
			for (Map<String, Object> submission : models(org)) {
				Map<?, ?> props = (Map<?, ?>) submission.get("properties");
				if ("_FormSubmission".equals(submission.get("modelType")) && path[4].equals(props.get("collectorId"))) {
					count++;
					if (path[5].replace("%3A", ":").equals(props.get("ip"))) countByIp++;
				}
			}
			Object max = properties.get("maxResponseCountByIp");
			write(response, Map.of("formUuid", properties.get("formUuid"), "submitCount", count, "submitCountByIp", countByIp,
					"maxResponseCountByIp", max == null ? -1 : max));
		} else if (path.length == 3 && path[1].equals("attachment") && path[2].matches("[0-9a-f\\-]+")) {
			File file = new File(folder(InstanceConfig.getCurrentOrganizationId()), "attachments/" + path[2]);
			if (!file.isFile()) {
				response.sendError(404);
				return;
			}
			response.setContentType("application/octet-stream");
			Files.copy(file.toPath(), response.getOutputStream());
		} else {
			response.sendError(404);
		}
	}

	private static void write(HttpServletResponse response, Object value) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		JSON.writeValue(response.getOutputStream(), value);
	}

	private static int org(DataFetchingEnvironment env) {
		return ((Payload) env.getContext()).getClaim("orgId").asInt();
	}

	private static Object create(DataFetchingEnvironment env) {
		Boolean update = ((Payload) env.getContext()).getClaim("update").asBoolean();
		if (update == null || !update) {
			throw new IllegalStateException("The token allows no update");
		}
		return save(org(env), env.getArgument("_id"), env.getArgument("projectId"), env.getArgument("modelType"),
				env.getArgument("name"), env.getArgument("properties"));
	}

	private static List<Map<String, Object>> list(DataFetchingEnvironment env) {
		String modelType = env.getArgument("modelType");
		Collection<?> ids = env.getArgument("ids");
		Map<?, ?> filter = env.getArgument("filter");
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> model : models(org(env))) {
			if ((modelType == null || modelType.equals(model.get("modelType"))) && (ids == null || ids.contains(model.get("_id")))
					&& matches(model, filter)) {
				result.add(model);
			}
		}
		return result;
	}

	/** A filter of field names (or properties.name) to a value, {"$eq": value}, {"$ne": value} or {"$in": [values]}. */
	private static boolean matches(Map<String, Object> model, Map<?, ?> filter) {
		if (filter == null) return true;
		for (Map.Entry<?, ?> condition : filter.entrySet()) {
			String field = String.valueOf(condition.getKey());
			Object value = field.startsWith("properties.") ? ((Map<?, ?>) model.get("properties")).get(field.substring(11)) : model.get(field);
			Object wanted = condition.getValue();
			boolean ok;
			if (wanted instanceof Map && ((Map<?, ?>) wanted).containsKey("$in")) {
				ok = ((Collection<?>) ((Map<?, ?>) wanted).get("$in")).contains(value);
			} else if (wanted instanceof Map && ((Map<?, ?>) wanted).containsKey("$ne")) {
				ok = !String.valueOf(((Map<?, ?>) wanted).get("$ne")).equals(String.valueOf(value));
			} else {
				Object eq = wanted instanceof Map && ((Map<?, ?>) wanted).containsKey("$eq") ? ((Map<?, ?>) wanted).get("$eq") : wanted;
				ok = String.valueOf(eq).equals(String.valueOf(value));
			}
			if (!ok) return false;
		}
		return true;
	}

	private static File modelFile(int org, String id) {
		if (id == null || id.contains("/") || id.contains("\\") || id.startsWith(".")) {
			throw new IllegalArgumentException("Bad model id: " + id);
		}
		return new File(folder(org), "models/" + id + ".json");
	}

	private static synchronized Map<String, Object> save(int org, String id, Object projectId, String modelType, String name,
			Object properties) {
		Map<String, Object> model = new LinkedHashMap<>();
		model.put("_id", id);
		model.put("projectId", projectId);
		model.put("modelType", modelType);
		model.put("name", name);
		model.put("properties", properties == null ? Map.of() : properties);
		File file = modelFile(org, id);
		file.getParentFile().mkdirs();
		try {
			JSON.writeValue(file, model);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return model;
	}

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, Object> load(int org, String id) {
		File file = modelFile(org, id);
		try {
			return file.isFile() ? JSON.readValue(file, Map.class) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static synchronized List<Map<String, Object>> models(int org) {
		List<Map<String, Object>> models = new ArrayList<>();
		File[] files = new File(folder(org), "models").listFiles((dir, name) -> name.endsWith(".json"));
		if (files != null) {
			for (File file : files) {
				try {
					models.add(JSON.readValue(file, Map.class));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return models;
	}

	/** JSON values as maps, lists, strings, numbers and booleans, in variables and in the query text. */
	private static class JsonCoercing implements Coercing<Object, Object> {
		public Object serialize(Object value) {
			return value;
		}

		public Object parseValue(Object value) {
			return value;
		}

		public Object parseLiteral(Object literal) {
			if (literal instanceof StringValue) return ((StringValue) literal).getValue();
			if (literal instanceof IntValue) return ((IntValue) literal).getValue();
			if (literal instanceof FloatValue) return ((FloatValue) literal).getValue();
			if (literal instanceof BooleanValue) return ((BooleanValue) literal).isValue();
			if (literal instanceof ArrayValue) {
				List<Object> list = new ArrayList<>();
				for (Value item : ((ArrayValue) literal).getValues()) list.add(parseLiteral(item));
				return list;
			}
			if (literal instanceof ObjectValue) {
				Map<String, Object> map = new LinkedHashMap<>();
				for (ObjectField field : ((ObjectValue) literal).getObjectFields()) map.put(field.getName(), parseLiteral(field.getValue()));
				return map;
			}
			return null;
		}
	}
}
