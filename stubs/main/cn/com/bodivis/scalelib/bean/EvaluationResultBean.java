/*
 * Stand-in for the body-scale library's measurement result: the user's data, the weight, and the
 * body figures worked out from them (see ScalesUtils.getResultData).
 */
package cn.com.bodivis.scalelib.bean;

public class EvaluationResultBean {

	private String userName;
	private final int sex;
	private final int age;
	private final int height;
	private final double weight;
	private final double bmi;
	private final double bodyFatRate;
	private final double fatWeight;
	private final double fatFreeWeight;
	private final int bmr;
	private final double standardWeight;
	private final String measureTime;

	public EvaluationResultBean(int sex, int age, int height, double weight, double bmi, double bodyFatRate,
			double fatWeight, double fatFreeWeight, int bmr, double standardWeight, String measureTime) {
		this.sex = sex;
		this.age = age;
		this.height = height;
		this.weight = weight;
		this.bmi = bmi;
		this.bodyFatRate = bodyFatRate;
		this.fatWeight = fatWeight;
		this.fatFreeWeight = fatFreeWeight;
		this.bmr = bmr;
		this.standardWeight = standardWeight;
		this.measureTime = measureTime;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
