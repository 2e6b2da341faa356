/*
 * Tests the HMRFHiCSFA peak caller end to end, and through some of its members directly. Most
 * tests start main in a child JVM through run, which captures the exit status and all output. fit
 * adds the input and the two output paths and requires exit 0; the helpers then read prob.txt and
 * est.txt, which each later fit in the same temporary folder overwrites. Tests that call the model
 * directly must call loadInteractionFile, then PrepareMatrix, then HiC_HMRF_Bayes_EM_SFA before
 * reading its path arrays and matrices.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs HMRFHiCSFA as its main does, in a child JVM since main ends in System.exit, on the README's
 * example input: 25 fragments, 300 pairs, negative binomial counts with inverse_phi 0.05 and
 * theta 1.5 at seven planted peak pairs.
 */
public class HMRFHiCSFATest
{
	/**
	 * The path is relative to the working directory, so the tests must run from the project root.
	 */
	static final String INPUT = "src/test/resources/simHiC_25frags.txt";
	/**
	 * Each entry is the first two input columns exactly as written, order included: 101000 comes
	 * before 71000 in one pair, and assertPeaksCalled compares text, not sorted pairs.
	 */
	static final List<String> PEAKS = Arrays.asList("11000\t36000", "21000\t51000", "31000\t61000",
			"46000\t71000", "56000\t86000", "101000\t71000", "81000\t106000");

	/**
	 * Each test gets a fresh folder, removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Exit status and everything printed by one run of main. */
	static class Run
	{
		int status;
		String out;
	}

	Run run(String... args) throws Exception
	{
		// Uses the test JVM's own java binary and class path, so the child loads the same compiled
		// HMRFHiCSFA.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "HMRFHiCSFA"));
		command.addAll(Arrays.asList(args));
		File log = tmp.newFile();
		// Output goes to a file, not a pipe, so a child that prints a lot can never block on a
		// full pipe while waitFor waits; stderr is merged in so error text is captured too.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		Run run = new Run();
		// No timeout is set, so a child that never exits hangs the test.
		run.status = process.waitFor();
		run.out = read(log);
		return run;
	}

	/** Runs a fit on the example input with the given options; it must exit 0. */
	Run fit(String... options) throws Exception
	{
		List<String> args = new ArrayList<String>(Arrays.asList("--interaction", INPUT,
				"--outprob", tmp.getRoot() + "/prob.txt", "--outestimator", tmp.getRoot() + "/est.txt"));
		args.addAll(Arrays.asList(options));
		Run run = run(args.toArray(new String[0]));
		// The child's output is the failure message, so a nonzero exit shows what the program
		// printed.
		assertEquals(run.out, 0, run.status);
		return run;
	}

	/**
	 * The example input with, on a share of its lines drawn at random, the observed count
	 * multiplied by observed and the expected count by expected.
	 */
	String scaled(double observed, double expected, double share) throws Exception
	{
		// The fixed seed picks the same lines on every run for a given share; with share 1 every
		// line is picked, since nextDouble is always below 1.
		Random random = new Random(1);
		List<String> lines = Files.readAllLines(new File(INPUT).toPath());
		// Starts at 1 to keep the header unchanged.
		for(int i = 1; i < lines.size(); i++)
		{
			String[] cols = lines.get(i).split("\t");
			if(random.nextDouble() < share)
			{
				// Observed counts stay integers by rounding, e.g. 23 × 4.5 = 103.5 becomes 104;
				// expected counts are scaled without rounding. Any columns past the fourth are
				// dropped.
				lines.set(i, cols[0] + "\t" + cols[1] + "\t" + Math.round(Integer.parseInt(cols[2]) * observed) + "\t" + Double.parseDouble(cols[3]) * expected);
			}
		}
		File file = tmp.newFile();
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		return file.getPath();
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	String estimator() throws Exception
	{
		return read(new File(tmp.getRoot(), "est.txt"));
	}

	/**
	 * Returns the number after the first line that begins with name and a space, e.g. "theta 1.47"
	 * gives 1.47. The required space stops one name from matching a longer one. A missing name
	 * fails the test, so calls whose result is ignored still check presence.
	 */
	static double value(String estimator, String name)
	{
		for(String line : estimator.split("\n"))
		{
			if(line.startsWith(name + " "))
			{
				return Double.parseDouble(line.substring(name.length() + 1));
			}
		}
		throw new AssertionError(name + " missing from\n" + estimator);
	}

	/**
	 * The probability file holds one row per input line, in input order with the fragments as
	 * given; the planted pairs are above 0.9 and all others below 0.5. The estimate of inverse_phi
	 * is near the simulated 0.05.
	 */
	void assertPeaksCalled() throws Exception
	{
		List<String> input = Files.readAllLines(new File(INPUT).toPath());
		List<String> rows = Files.readAllLines(new File(tmp.getRoot(), "prob.txt").toPath());
		assertEquals("Frag1\tFrag2\tObservedCount\tExpectedCount\tPeakProbability", rows.get(0));
		// One output row per input line, header included.
		assertEquals(input.size(), rows.size());
		for(int i = 1; i < rows.size(); i++)
		{
			String[] given = input.get(i).split("\t");
			String[] row = rows.get(i).split("\t");
			assertEquals(given[0] + "\t" + given[1] + "\t" + given[2], row[0] + "\t" + row[1] + "\t" + row[2]);
			// Compared as numbers, not text, so a formatting change such as 24 versus 24.0 still
			// passes.
			assertEquals(Double.parseDouble(given[3]), Double.parseDouble(row[3]), 0);
			double probability = Double.parseDouble(row[4]);
			if(PEAKS.contains(row[0] + "\t" + row[1]))
			{
				assertTrue(rows.get(i), probability > 0.9);
			}
			else
			{
				assertTrue(rows.get(i), probability < 0.5);
			}
		}
		double inverse_phi = value(estimator(), "inverse_phi");
		// Accepts estimates from half to twice the simulated value.
		assertTrue("inverse_phi " + inverse_phi, inverse_phi > 0.025 && inverse_phi < 0.1);
	}

	@Test
	public void defaultModeCallsPlantedPeaksAndWritesEstimates() throws Exception
	{
		Run run = fit("--iter", "50");
		assertPeaksCalled();
		String estimator = estimator();
		assertTrue(estimator.startsWith("The estimation algorithm is simulated field algorithm."));
		value(estimator, "theta");
		value(estimator, "psi");
		assertTrue(estimator.contains("running_time in unit of a second "));
		// Without --verbose there is neither a mention of a detail file nor the file itself.
		assertFalse(run.out, run.out.contains(".detail"));
		assertFalse(new File(tmp.getRoot(), "est.txt.detail").exists());
	}

	@Test
	public void oneParaModeWritesCredibleSetsAndDetail() throws Exception
	{
		fit("--mode", "1para", "--burnIn", "500", "--iter", "500", "--debug_CI", "0.9", "--verbose");
		assertPeaksCalled();
		String estimator = estimator();
		for(String name : new String[] {"theta", "inverse_phi", "psi"})
		{
			String prefix = "90.0% credible set of " + name + " is ";
			int at = estimator.indexOf(prefix);
			assertTrue(estimator, at >= 0);
			// Takes the rest of that line after the prefix and splits it on spaces into lower and
			// upper bound.
			String[] bounds = estimator.substring(at + prefix.length()).split("\n")[0].split(" ");
			assertTrue(estimator, Double.parseDouble(bounds[0]) < Double.parseDouble(bounds[1]));
		}
		List<String> detail = Files.readAllLines(new File(tmp.getRoot(), "est.txt.detail").toPath());
		assertEquals("Iteration theta inverse_phi psi", detail.get(0));
		// A header plus one row for each of the 500 burn-in and 500 kept iterations.
		assertEquals(1 + 1000, detail.size());
	}

	@Test
	public void twoParasModeEstimatesUIsing() throws Exception
	{
		fit("--mode", "2paras", "--burnIn", "500", "--iter", "500");
		assertPeaksCalled();
		double UIsing = value(estimator(), "UIsing");
		assertTrue(UIsing >= -0.6 && UIsing <= 0.6);

		// Counts ten times larger, past where the gamma function itself overflows: inverse_phi
		// must still leave its start value 1/20.
		fit("--mode", "2paras", "--burnIn", "100", "--iter", "100", "--interaction", scaled(10, 10, 1));
		// 0.05 is that start value, 1/20.
		assertNotEquals(0.05, value(estimator(), "inverse_phi"), 1e-6);
	}

	@Test
	public void neighbourTwoFitsPsiFromCompleteWindows() throws Exception
	{
		fit("-n", "2", "--iter", "50");
		assertPeaksCalled();
		assertTrue(estimator(), value(estimator(), "psi") < 0.5);

		// Peaks at half the pairs, drawn at random, so no neighbourhood says more of a pair than
		// the pair itself: psi stays near 0. Counting the pair among its own neighbours adds about
		// 1/13 to it.
		fit("-n", "2", "--iter", "100", "--interaction", scaled(4.5, 1, 0.5));
		assertTrue(estimator(), value(estimator(), "psi") < 0.06);
	}

	@Test
	public void neighbourTwoProbabilityLeavesOutThePairItself() throws Exception
	{
		HMRFHiCSFA myinstance = new HMRFHiCSFA();
		myinstance.iter = 20;
		myinstance.loop = 2;
		myinstance.loadInteractionFile(myinstance, INPUT);
		myinstance.PrepareMatrix(myinstance);
		myinstance.HiC_HMRF_Bayes_EM_SFA(myinstance);
		// The path arrays hold one entry per iteration, so iter - 1 is the final estimate.
		int last = myinstance.iter - 1;
		double theta = myinstance.theta_path[last];
		double phi = 1 / myinstance.inverse_phi_path[last];
		// (5,12) lies away from the diagonal, so its diamond holds all 12 cells besides the pair.
		// At (10,11), cells such as (10,10) and (11,11) fail i1 < j1 and are skipped.
		for(int[] pair : new int[][] {{5, 12}, {10, 11}})
		{
			int i = pair[0];
			int j = pair[1];
			// The diamond of radius 2 around (i,j) above the diagonal, the pair itself left out.
			double neighbours = 0;
			for(int i1 = i - 2; i1 <= i + 2; i1++)
			{
				for(int j1 = j - 2; j1 <= j + 2; j1++)
				{
					int distance = Math.abs(i1 - i) + Math.abs(j1 - j);
					if(distance > 0 && distance <= 2 && i1 < j1)
					{
						neighbours += myinstance.PeakMatrix[i1][j1];
					}
				}
			}
			double observed = myinstance.ObservedInteractionMatrix[i][j];
			double expected = myinstance.ExpectedInteractionMatrix[i][j];
			// Log-ratio of the negative binomial probabilities of the observed count with mean
			// expected·e^theta (peak) versus mean expected (no peak), size phi. The log-gamma
			// terms are equal in both and cancel, leaving this closed form.
			double ratio = -(phi + observed) * (Math.log(phi + expected * Math.exp(theta)) - Math.log(phi + expected)) + observed * theta;
			// 1 - 1/(1+e^x) is the logistic e^x/(1+e^x) of twice psi times the neighbour peak sum
			// plus the ratio. The 1e-12 tolerance needs this exact formula, so a neighbour sum
			// that included the pair itself would fail.
			assertEquals(1 - 1 / (1 + Math.exp(myinstance.psi_path[last] * neighbours * 2 + ratio)), myinstance.PeakProbabilityMatrix[i][j], 1e-12);
		}
	}

	@Test
	public void defaultModeSamplesWithDebugSeed() throws Exception
	{
		// The first run passes no --debug_seed; different results with seed 7 show that the option
		// reaches the sampler.
		fit("--iter", "20");
		String seeded123 = read(new File(tmp.getRoot(), "prob.txt"));
		fit("--iter", "20", "--debug_seed", "7");
		assertNotEquals(seeded123, read(new File(tmp.getRoot(), "prob.txt")));
	}

	@Test
	public void helpIsPrintedWithoutArgumentsAndForEitherFlag() throws Exception
	{
		// No arguments, the long flag and the short flag must each print usage and exit 0.
		for(String[] args : new String[][] {{}, {"--help"}, {"-h"}})
		{
			Run run = run(args);
			assertEquals(0, run.status);
			assertTrue(run.out, run.out.contains("Parameters:") && run.out.contains("java -jar FastHiC.jar --interaction"));
		}
	}

	@Test
	public void inputErrorsAreReported() throws Exception
	{
		String prob = tmp.getRoot() + "/prob.txt";
		String est = tmp.getRoot() + "/est.txt";
		// Each of these three runs leaves out one required option and must start its output with
		// the matching message.
		assertTrue(run("--outprob", prob, "--outestimator", est).out.startsWith("Please provide HiC interaction file"));
		assertTrue(run("--interaction", INPUT, "--outestimator", est).out
				.startsWith("Please specify the filename to output the estimated peak probability"));
		assertTrue(run("--interaction", INPUT, "--outprob", prob).out
				.startsWith("Please specify the filename to output the estimated parameter values"));

		String out = run("--interaction", INPUT, "--outprob", prob, "--outestimator", est, "--mode", "3paras").out;
		int message = out.indexOf("Can not determine running mode.");
		// The usage text must follow the mode error, not come before it.
		assertTrue(out, message >= 0 && out.indexOf("Parameters:") > message);

		File shortLine = tmp.newFile();
		Files.write(shortLine.toPath(), "frag1 frag2 observed expected\n1000 6000 20 23.9\n1000 11000 24\n".getBytes(StandardCharsets.UTF_8));
		Run run = run("--interaction", shortLine.getPath(), "--outprob", prob, "--outestimator", est);
		// Bad input ends with status 1, unlike help, which ends with 0.
		assertEquals(1, run.status);
		assertTrue(run.out, run.out.contains("Error. Line 2 need to have at least 4 columns. However, it has only 3 cols."));
	}

	@Test
	public void goldenSectionSearchFindsTheMinimum()
	{
		HMRFHiCSFA myinstance = new HMRFHiCSFA();
		// (a-1)(a-3) is least at a = 2.
		assertEquals(2.0, myinstance.goldenSectionSearch(0, 4, 0.618 * 4, 3, 1e-6, myinstance.new MyFunction()), 1e-3);
	}

	@Test
	public void profileLikelihoodsAreMinimaOverTheFreeParameter() throws Exception
	{
		HMRFHiCSFA myinstance = new HMRFHiCSFA();
		myinstance.iter = 20;
		myinstance.loadInteractionFile(myinstance, INPUT);
		myinstance.PrepareMatrix(myinstance);
		myinstance.HiC_HMRF_Bayes_EM_SFA(myinstance);
		for(double theta : new double[] {1.0, 1.5, 2.5})
		{
			// The profile is a minimum over inverse_phi, so no point of this grid may give a
			// smaller negative log-likelihood.
			double profile = myinstance.minusprofileloglikelihood(theta);
			for(double inverse_phi : new double[] {0.01, 0.03, 0.1, 0.2})
			{
				assertTrue(profile <= -myinstance.loglikelihood(theta, inverse_phi));
			}
		}
		for(double inverse_phi : new double[] {0.02, 0.05, 0.15})
		{
			// Here theta is the free parameter, minimised for each fixed inverse_phi.
			double profile = myinstance.minusprofileloglikelihood_inverse_phi(inverse_phi);
			for(double theta : new double[] {0.5, 1.0, 1.5, 3.0})
			{
				assertTrue(profile <= -myinstance.loglikelihood(theta, inverse_phi));
			}
		}
	}
}
