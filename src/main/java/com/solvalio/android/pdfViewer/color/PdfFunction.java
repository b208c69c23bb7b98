/*
 * Evaluates PDF functions on float arrays. create builds one object per function dictionary, or
 * for an array a parent whose parts each give one output. The constructor reads the type, Domain
 * and Range, and for types 0 and 4 keeps the sample bytes or parses the calculator program once.
 * evaluate clips inputs to Domain in place, dispatches on the type and clips outputs to Range.
 * Calculator programs run on a float stack in run, with booleans held as 1 and 0.
 */
package com.solvalio.android.pdfViewer.color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.EOFObject;
import com.solvalio.android.pdf.objects.KeywordObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StreamObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF function: sampled (type 0), exponential (2), stitching (3) or PostScript calculator (4).
 * An array of functions gives one output each.
 */
public class PdfFunction {
	/**
	 * Operators that pop one operand; the other arithmetic names pop two.
	 */
	private static final List<String> UNARY = java.util.Arrays.asList("abs", "neg", "ceiling", "floor", "round", "truncate", "sqrt", "sin", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"cos", "ln", "log", "cvi", "cvr", "not"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private final PdfFunction[] parts;
	private final Dictionary dict;
	private final int type;
	private final float[] domain, range;
	private byte[] samples;
	private List<Object> program;

	private PdfFunction(PdfFunction[] parts, Dictionary dict) throws PDFException {
		this.parts = parts;
		this.dict = dict;
		// An array of functions has no dictionary, so its type is -1 and only parts is used.
		type = dict == null ? -1 : Hashes.toInt(dict.get("FunctionType")); //$NON-NLS-1$
		domain = dict == null ? null : floats(dict.get("Domain")); //$NON-NLS-1$
		range = dict == null ? null : floats(dict.get("Range")); //$NON-NLS-1$
		if (type == 0)
			samples = ((StreamObject) dict).getData();
		else if (type == 4)
			program = parse(new ContentStream(new ByteArrayInputStream(((StreamObject) dict).getData())));
	}

	/**
	 * The function of a function dictionary or stream, or of an array of them.
	 */
	public static PdfFunction create(PDFObject function) throws PDFException {
		if (function instanceof ArrayObject) {
			ArrayObject array = (ArrayObject) function;
			PdfFunction[] parts = new PdfFunction[array.size()];
			for (int i = 0; i < parts.length; i++)
				parts[i] = create(array.get(i));
			return new PdfFunction(parts, null);
		}
		// Anything that is neither an array nor a dictionary gives null, which ColorSpace treats
		// as having no tint function.
		return function instanceof Dictionary ? new PdfFunction(null, (Dictionary) function) : null;
	}

	/**
	 * The numbers of an array, or null for anything else.
	 */
	public static float[] floats(PDFObject array) throws PDFException {
		if (!(array instanceof ArrayObject))
			return null;
		float[] values = new float[((ArrayObject) array).size()];
		for (int i = 0; i < values.length; i++)
			values[i] = Hashes.toFloat(((ArrayObject) array).get(i));
		return values;
	}

	private static float clip(float value, float[] bounds, int i) {
		// With bounds [0 1], index 0 and value 1.5 this gives 1. Missing or too-short bounds leave
		// the value unchanged.
		return bounds == null || bounds.length < 2 * i + 2 ? value : Math.max(bounds[2 * i], Math.min(bounds[2 * i + 1], value));
	}

	public float[] evaluate(float... input) throws PDFException {
		if (parts != null) {
			float[] out = new float[parts.length];
			for (int i = 0; i < parts.length; i++)
				out[i] = parts[i].evaluate(input)[0];
			return out;
		}
		for (int i = 0; i < input.length; i++)
			input[i] = clip(input[i], domain, i);
		float[] out = type == 0 ? sampled(input) : type == 2 ? exponential(input[0]) : type == 3 ? stitching(input[0]) : calculate(input);
		for (int i = 0; i < out.length; i++)
			out[i] = clip(out[i], range, i);
		return out;
	}

	private float[] sampled(float[] input) throws PDFException {
		float[] size = floats(dict.get("Size")), encode = floats(dict.get("Encode")), decode = floats(dict.get("Decode")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		int bits = Hashes.toInt(dict.get("BitsPerSample")), outputs = range.length / 2, index = 0, stride = 1; //$NON-NLS-1$
		for (int i = 0; i < input.length; i++) {
			// Without Encode, the input maps onto sample indexes 0 to Size − 1.
			float e0 = encode == null ? 0 : encode[2 * i], e1 = encode == null ? size[i] - 1 : encode[2 * i + 1];
			float e = e0 + (input[i] - domain[2 * i]) * (e1 - e0) / (domain[2 * i + 1] - domain[2 * i]);
			// The nearest sample is taken, not interpolated: Size [5], Domain [0 1] and input 0.5
			// give e = 2 and index 2. The first input varies fastest, since stride grows by each
			// Size.
			index += stride * Math.round(Math.max(0, Math.min(size[i] - 1, e)));
			stride *= (int) size[i];
		}
		float[] out = new float[outputs];
		float max = (float) (Math.pow(2, bits) - 1);
		for (int j = 0; j < outputs; j++) {
			// Samples are packed big-endian bit by bit: with 8 bits and 3 outputs, sample index 2
			// starts at bit 48, which is byte 6.
			long bit = (long) (index * outputs + j) * bits, value = 0;
			for (int b = 0; b < bits; b++, bit++)
				value = (value << 1) | ((samples[(int) (bit / 8)] >> (7 - bit % 8)) & 1);
			float[] d = decode != null ? decode : range;
			// The raw value is scaled from 0..2^bits − 1 onto Decode, or onto Range when there is
			// no Decode; 255 of 8 bits with [0 1] gives 1.
			out[j] = d[2 * j] + value * (d[2 * j + 1] - d[2 * j]) / max;
		}
		return out;
	}

	private float[] exponential(float x) throws PDFException {
		float[] c0 = floats(dict.get("C0")), c1 = floats(dict.get("C1")); //$NON-NLS-1$ //$NON-NLS-2$
		if (c0 == null)
			c0 = new float[] { 0 };
		if (c1 == null)
			c1 = new float[] { 1 };
		// Output i is C0[i] + x^N · (C1[i] − C0[i]); with C0 [0], C1 [1] and N 2, x 0.5 gives
		// 0.25.
		double n = Hashes.toFloat(dict.get("N")), power = Math.pow(x, n); //$NON-NLS-1$
		float[] out = new float[c0.length];
		for (int i = 0; i < out.length; i++)
			out[i] = (float) (c0[i] + power * (c1[i] - c0[i]));
		return out;
	}

	private float[] stitching(float x) throws PDFException {
		ArrayObject functions = (ArrayObject) dict.get("Functions"); //$NON-NLS-1$
		float[] bounds = floats(dict.get("Bounds")), encode = floats(dict.get("Encode")); //$NON-NLS-1$ //$NON-NLS-2$
		int k = 0;
		// k is the first subdomain whose upper bound exceeds x, so an x equal to a bound goes to
		// the next function.
		while (k < bounds.length && x >= bounds[k])
			k++;
		float low = k == 0 ? domain[0] : bounds[k - 1], high = k == bounds.length ? domain[1] : bounds[k];
		// Domain [0 1], Bounds [0.5], Encode [0 1 0 1] and x 0.75 give k 1, low 0.5, high 1 and t
		// 0.5 for the second function. An empty subdomain uses its Encode start.
		float t = high == low ? encode[2 * k] : encode[2 * k] + (x - low) * (encode[2 * k + 1] - encode[2 * k]) / (high - low);
		// The subfunction is built afresh from its dictionary on every evaluation.
		return create(functions.get(k)).evaluate(t);
	}

	/**
	 * The program of a calculator function: numbers, operator names, and nested procedures.
	 */
	private static List<Object> parse(ContentStream stream) throws PDFException {
		List<Object> program = new ArrayList<Object>();
		// Reading ends at the end of the data or at a closing brace, which returns from the nested
		// call its opening brace began.
		for (PDFObject token = read(stream); !(token instanceof EOFObject) && !token.isKeyword("}"); token = read(stream)) { //$NON-NLS-1$
			if (token.isKeyword("{")) //$NON-NLS-1$
				program.add(parse(stream));
			else
				program.add(token instanceof KeywordObject ? ((KeywordObject) token).getKeyword() : (Object) (float) token.toDouble());
		}
		return program;
	}

	private static PDFObject read(ContentStream stream) throws PDFException {
		return ObjectParser.read(stream);
	}

	private float[] calculate(float[] input) throws PDFException {
		ArrayList<Float> stack = new ArrayList<Float>();
		for (float value : input)
			stack.add(value);
		// A program wrapped in one outer pair of braces parses as a single nested list, which is
		// unwrapped before it runs.
		run(program.size() == 1 && program.get(0) instanceof List ? (List<Object>) program.get(0) : program, stack);
		float[] out = new float[range.length / 2];
		// The outputs are the last Range.length/2 stack entries, deepest first.
		for (int i = 0; i < out.length; i++)
			out[i] = stack.get(stack.size() - out.length + i);
		return out;
	}

	@SuppressWarnings("unchecked")
	private static void run(List<Object> program, ArrayList<Float> s) {
		for (int pc = 0; pc < program.size(); pc++) {
			Object op = program.get(pc);
			if (op instanceof Float) {
				s.add((Float) op);
				continue;
			}
			// A procedure is skipped where it appears and runs only when a later if or ifelse
			// looks back at it.
			if (op instanceof List)
				continue;
			String name = (String) op;
			int n = s.size();
			// b is the top entry and a the one below it; a missing operand reads as 0.
			float b = n > 0 ? s.get(n - 1) : 0, a = n > 1 ? s.get(n - 2) : 0;
			switch (name) {
			case "if": //$NON-NLS-1$
				s.remove(n - 1);
				if (b != 0)
					run((List<Object>) program.get(pc - 1), s);
				continue;
			case "ifelse": //$NON-NLS-1$
				s.remove(n - 1);
				// For bool {p1} {p2} ifelse, p1 sits two back and runs on a nonzero condition;
				// otherwise p2, one back, runs.
				run((List<Object>) program.get(b != 0 ? pc - 2 : pc - 1), s);
				continue;
			case "dup": //$NON-NLS-1$
				s.add(b);
				continue;
			case "pop": //$NON-NLS-1$
				s.remove(n - 1);
				continue;
			case "exch": //$NON-NLS-1$
				s.set(n - 1, a);
				s.set(n - 2, b);
				continue;
			case "copy": //$NON-NLS-1$
				s.remove(n - 1);
				// copy pops its count and duplicates that many top entries, so [x y z 2] becomes
				// [x y z y z].
				for (int i = 0; i < (int) b; i++)
					s.add(s.get(n - 1 - (int) b + i));
				continue;
			case "index": //$NON-NLS-1$
				// The index operand is replaced by the entry that many below it, so [x y z 1]
				// becomes [x y z y].
				s.set(n - 1, s.get(n - 2 - (int) b));
				continue;
			case "roll": { //$NON-NLS-1$
				int count = (int) a, shift = (int) b;
				s.remove(n - 1);
				s.remove(n - 2);
				// Each pass moves the top entry to the bottom of the count-entry window, shift mod
				// count times, kept non-negative. So a b c 3 1 gives c a b, and a b c 3 −1 gives b
				// c a.
				for (int i = 0; count > 0 && i < ((shift % count) + count) % count; i++)
					s.add(s.size() - count, s.remove(s.size() - 1));
				continue;
			}
			case "true": //$NON-NLS-1$
			case "false": //$NON-NLS-1$
				s.add(name.equals("true") ? 1f : 0f); //$NON-NLS-1$
				continue;
			default:
			}
			boolean unary = UNARY.contains(name);
			float r;
			switch (name) {
			case "add": r = a + b; break; //$NON-NLS-1$
			case "sub": r = a - b; break; //$NON-NLS-1$
			case "mul": r = a * b; break; //$NON-NLS-1$
			// Division, idiv and mod by zero yield 0 instead of failing.
			case "div": r = b == 0 ? 0 : a / b; break; //$NON-NLS-1$
			case "idiv": r = b == 0 ? 0 : (int) a / (int) b; break; //$NON-NLS-1$
			case "mod": r = b == 0 ? 0 : (int) a % (int) b; break; //$NON-NLS-1$
			case "exp": r = (float) Math.pow(a, b); break; //$NON-NLS-1$
			// atan returns degrees from 0 to 360, and sin and cos take degrees.
			case "atan": r = (float) ((Math.toDegrees(Math.atan2(a, b)) + 360) % 360); break; //$NON-NLS-1$
			case "min": r = Math.min(a, b); break; //$NON-NLS-1$
			case "max": r = Math.max(a, b); break; //$NON-NLS-1$
			case "eq": r = a == b ? 1 : 0; break; //$NON-NLS-1$
			case "ne": r = a != b ? 1 : 0; break; //$NON-NLS-1$
			case "gt": r = a > b ? 1 : 0; break; //$NON-NLS-1$
			case "ge": r = a >= b ? 1 : 0; break; //$NON-NLS-1$
			case "lt": r = a < b ? 1 : 0; break; //$NON-NLS-1$
			case "le": r = a <= b ? 1 : 0; break; //$NON-NLS-1$
			// and, or and xor act bitwise on integer-truncated operands, so with 1 and 0 as
			// booleans they work as logical operators.
			case "and": r = (int) a & (int) b; break; //$NON-NLS-1$
			case "or": r = (int) a | (int) b; break; //$NON-NLS-1$
			case "xor": r = (int) a ^ (int) b; break; //$NON-NLS-1$
			case "abs": r = Math.abs(b); break; //$NON-NLS-1$
			case "neg": r = -b; break; //$NON-NLS-1$
			case "ceiling": r = (float) Math.ceil(b); break; //$NON-NLS-1$
			case "floor": r = (float) Math.floor(b); break; //$NON-NLS-1$
			case "round": r = Math.round(b); break; //$NON-NLS-1$
			case "truncate": case "cvi": r = (int) b; break; //$NON-NLS-1$ //$NON-NLS-2$
			case "sqrt": r = (float) Math.sqrt(b); break; //$NON-NLS-1$
			case "sin": r = (float) Math.sin(Math.toRadians(b)); break; //$NON-NLS-1$
			case "cos": r = (float) Math.cos(Math.toRadians(b)); break; //$NON-NLS-1$
			case "ln": r = (float) Math.log(b); break; //$NON-NLS-1$
			case "log": r = (float) Math.log10(b); break; //$NON-NLS-1$
			case "not": r = b == 0 ? 1 : 0; break; //$NON-NLS-1$
			// Any other name, cvr included, counts as unary and pushes its operand back, leaving
			// the stack unchanged.
			default: r = b; unary = true; //$NON-NLS-1$
			}
			s.remove(n - 1);
			if (!unary)
				s.remove(n - 2);
			s.add(r);
		}
	}
}
