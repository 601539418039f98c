/*
 * Unit checks of workflow blueprint helpers that need no server. ValidationResult keeps warnings
 * apart from errors, and only errors make hasErrors true. The two export targets forward forms and
 * schemas to their own side of one ExportSink. Two visitors over JSON references are also checked:
 * one queues ids it does not know, and the other rewrites a property only when the visited id has
 * a mapping.
 */
package app.workflow.blueprint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class BlueprintRulesTest {

	@Test
	void onlyErrorsFailValidationAndArraysAreCopies() {
		ValidationResult result = new ValidationResult();
		result.addWarning(new TaskDefaultFlowWarning("t1"));
		assertFalse(result.hasErrors());

		MissingStartEventError missing = new MissingStartEventError();
		// The same error object added twice is kept twice, with no de-duplication, so the count
		// below is 2.
		result.addError(missing);
		result.addError(missing);
		assertTrue(result.hasErrors());
		assertEquals(2, result.getErrors().length);

		// Writing into the returned array leaves the stored errors unchanged, as the next
		// assertion shows, so getErrors hands out a fresh array.
		result.getErrors()[0] = null;
		assertArrayEquals(new ValidationError[] { missing, missing }, result.getErrors());
		assertEquals("2 or more 'default' sequence flows are specified from a task or gateway 't1'",
				result.getWarnings()[0].toString());
	}

	@Test
	void exportTargetsRouteToTheirSideOfTheSink() {
		List<String> calls = new ArrayList<>();
		// Each sink method records its kind and id, so the resulting list shows which method each
		// target called and in what order.
		ExportSink sink = new ExportSink() {
			public void addModel(String modelType, String modelId, JsonObject modelJson) {
				calls.add("model " + modelId);
			}
			public void addUserForm(String name, String formId, String formJson) {
				calls.add("userForm " + formId);
			}
			public void addUserModelSchema(String schemaId, JsonObject modelSchema) {
				calls.add("userSchema " + schemaId);
			}
			public void addBuiltInForm(String name, String formId, String formJson) {
				calls.add("builtInForm " + formId);
			}
			public void addBuiltInModelSchema(String schemaId, JsonObject modelSchema) {
				calls.add("builtInSchema " + schemaId);
			}
		};
		new UserExportTarget(sink).addForm("n", "f1", "{}");
		new UserExportTarget(sink).addModelSchema("s1", new JsonObject());
		new BuiltInExportTarget(sink).addForm("n", "f2", "{}");
		new BuiltInExportTarget(sink).addModelSchema("s2", new JsonObject());
		assertEquals(Arrays.asList("userForm f1", "userSchema s1", "builtInForm f2", "builtInSchema s2"), calls);
	}

	@Test
	void referencesAreQueuedOnceAndRewrittenOnlyWhenMapped() {
		List<String> queued = new ArrayList<>();
		// Ids in the given set count as known and are skipped; the others are added to the queued
		// list.
		ReferenceCollector collector = new ReferenceCollector(new HashSet<>(Arrays.asList("known")), queued);
		for (String id : new String[] { "known", "a", "a", "b" }) {
			collector.visit(id, new JsonObject(), "form");
		}
		// From known, a, a, b only a and b are queued, once each: known is in the set and the
		// second a is already queued.
		assertEquals(Arrays.asList("a", "b"), queued);

		JsonObject holder = new JsonObject();
		holder.addProperty("form", "old");
		MapPropertyFiller filler = new MapPropertyFiller(Map.of("old", "new"));
		// The visited id picks the mapping, not the property's current value: unmapped has no
		// entry, so the form property stays old.
		filler.visit("unmapped", holder, "form");
		assertEquals("old", holder.get("form").getAsString());
		filler.visit("old", holder, "form");
		assertEquals("new", holder.get("form").getAsString());
	}
}
