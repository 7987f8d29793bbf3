/*
 * Stand-in for the body-scale library's scale helper. The frame formats are those of the two
 * scale kinds (M1ScalesUtil, N1ScalesUtil); the body figures are plain formulas on the weight and
 * the user's data: BMI, body fat after Deurenberg (1.2 BMI + 0.23 age - 10.8 male - 5.4), basal
 * metabolic rate after Mifflin-St Jeor, and the standard weight at BMI 22. Sex: 0 male, 1 female.
 */
package cn.com.bodivis.scalelib.scale;

import cn.com.bodivis.scalelib.bean.EvaluationResultBean;

public class ScalesUtils {

	/** What one scale kind's frames hold. */
	public interface Protocol {
		/** The weight in a live weight frame, 0 for any other frame. */
		float parseWeight(byte[] frame);

		/** The weight in a complete result frame, -1 when the frame is not one. */
		float resultWeight(byte[] frame);

		/** The measurement time a result frame carries, or null. */
		String resultTime(byte[] frame);

		byte[] userData(int age, int height, int sex);

		byte[] command(int code);
	}

	/** The scales weigh up to this many kilograms; a heavier reading is refused. */
	public static final float MAX_WEIGHT = 180f;

	private final Protocol mProtocol;

	public ScalesUtils(Protocol protocol) {
		mProtocol = protocol;
	}

	public float parseWeight(byte[] data) {
		return data == null ? 0 : mProtocol.parseWeight(data);
	}

	/** The body figures for the user, or null when the frame holds no valid weight or the user's data can't be used. */
	public EvaluationResultBean getResultData(int age, int height, int sex, byte[] data) {
		float weight = data == null ? -1 : mProtocol.resultWeight(data);
		if (weight <= 0 || weight > MAX_WEIGHT || age <= 0 || height <= 0) {
			return null;
		}
		double metres = height / 100.0;
		double bmi = weight / (metres * metres);
		int male = sex == 0 ? 1 : 0;
		double fat = Math.max(0, 1.2 * bmi + 0.23 * age - 10.8 * male - 5.4);
		double fatWeight = weight * fat / 100;
		int bmr = (int) Math.round(10 * weight + 6.25 * height - 5 * age + (male == 1 ? 5 : -161));
		return new EvaluationResultBean(sex, age, height, round(weight), round(bmi), round(fat), round(fatWeight),
				round(weight - fatWeight), bmr, round(22 * metres * metres), mProtocol.resultTime(data));
	}

	public byte[] packageDownData(int age, int height, int sex) {
		return mProtocol.userData(age, height, sex);
	}

	public byte[] conversionCodeData(int code) {
		return mProtocol.command(code);
	}

	private static double round(double value) {
		return Math.round(value * 10) / 10.0;
	}
}
