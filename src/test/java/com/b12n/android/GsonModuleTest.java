/*
 * Checks the Gson instance from the app's injector. A Holder with a byte array, a Shape field and
 * a list of Shapes is written to JSON, inspected as a tree and read back. The read must restore
 * each concrete subclass with its fields and accept padded Base64 as well. It must reject a shape
 * with no type field, or with a type outside Shape's subclasses.
 */
package com.b12n.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.mibelix.gson.GsonPolymorphicType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsonModuleTest {

	/**
	 * Values held in fields declared as Shape are written with a _type field carrying the concrete
	 * class name, as the assertions below check.
	 */
	@GsonPolymorphicType
	public abstract static class Shape {
		String label;
	}

	public static class Circle extends Shape {
		int radius;
	}

	public static class Square extends Shape {
		int side;
	}

	static class Holder {
		byte[] data;
		Shape shape;
		List<Shape> shapes;
	}

	/** The app's Gson (from its injector) keeps byte arrays as unpadded Base64 and subtypes by their _type field. */
	@Test
	public void bytesAsBase64AndPolymorphicTypesRoundTrip() {
		Gson gson = B12nApp.getInstance().getInjector().getInstance(Gson.class);
		Circle circle = new Circle();
		circle.label = "c";
		circle.radius = 4;
		Square square = new Square();
		square.side = 2;
		Holder holder = new Holder();
		holder.data = new byte[] { 1, 2, 3, 4, (byte)0xFF };
		holder.shape = circle;
		holder.shapes = Arrays.asList(square, circle);

		String json = gson.toJson(holder);
		JsonObject tree = JsonParser.parseString(json).getAsJsonObject();
		// Five bytes are 40 bits, which fill seven Base64 characters; unpadded, no trailing "="
		// follows.
		assertEquals("AQIDBP8", tree.get("data").getAsString());
		assertEquals(Circle.class.getName(), tree.getAsJsonObject("shape").get("_type").getAsString());

		Holder read = gson.fromJson(json, Holder.class);
		assertArrayEquals(holder.data, read.data);
		assertTrue(read.shape instanceof Circle);
		assertEquals("c", read.shape.label);
		assertEquals(4, ((Circle)read.shape).radius);
		assertTrue(read.shapes.get(0) instanceof Square);
		assertEquals(2, ((Square)read.shapes.get(0)).side);
		assertTrue(read.shapes.get(1) instanceof Circle);

		assertArrayEquals(holder.data, gson.fromJson("{\"data\":\"AQIDBP8=\"}", Holder.class).data);
		// Without _type the reader cannot pick a subclass, and a _type naming a class that is not
		// a Shape is refused; both cases throw JsonParseException.
		assertThrows(JsonParseException.class, () -> gson.fromJson("{\"shape\":{\"radius\":1}}", Holder.class));
		assertThrows(JsonParseException.class,
				() -> gson.fromJson("{\"shape\":{\"_type\":\"java.lang.String\"}}", Holder.class));
	}
}
