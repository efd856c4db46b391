// Test data: the .NET twin of MarshallingTest.Sample, a Java data object (same simple name, same fields).
public class Sample {
	public string name;
	public int count;

	public static Sample Twice(Sample s) {
		return new Sample { name = s.name + s.name, count = 2 * s.count };
	}
}
