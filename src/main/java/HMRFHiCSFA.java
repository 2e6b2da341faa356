/*
 * Reads a table of fragment pairs with observed and expected contact counts and estimates, for
 * every pair, the probability that it is a peak. The model is a negative binomial count model with
 * an Ising prior on ±1 peak labels. main parses options into one instance, then calls
 * loadInteractionFile, PrepareMatrix, the estimator chosen by mode, and the two output writers, in
 * that order. Each step reads the fields the previous one filled. The two sampler modes run
 * random-walk Metropolis updates of the parameters plus label sweeps. The default mode alternates
 * bounded likelihood maximisation with a sampled label field and logistic peak probabilities.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.optimization.GoalType;
import org.apache.commons.math3.optimization.PointValuePair;
import org.apache.commons.math3.optimization.direct.BOBYQAOptimizer;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class HMRFHiCSFA
{	
	String interactionfile = "";
	String outprobfile = "";
	String outestimatorfile = "";
	
	String mode = "SimulatedFieldAlgorithm";//other options are 1para and 2paras modes.
	
	/**
	 * One row per data line after the header: columns 0 and 1 are fragment ids, 2 the observed
	 * count, 3 the expected count, in input order.
	 */
	double[][] InteractionData;
	/**
	 * Same rows as InteractionData with the two fragment ids swapped where needed so that column 0
	 * holds the smaller id.
	 */
	double[][] InteractionSortedData;
	/**
	 * Dense n-by-n matrices indexed by fragment rank, where n is nUniqueFragments; only cells with
	 * row below column are used by the estimators.
	 */
	double[][] ObservedInteractionMatrix;
	double[][] ExpectedInteractionMatrix;
	/**
	 * Current per-cell peak probability in the default mode; it is both the output of each
	 * iteration and the weight read by loglikelihood and the psi objective in the next one.
	 */
	double[][] PeakProbabilityMatrix;
	/**
	 * Third index k holds the probability from iteration iter-burnIn+k, kept so a per-cell median
	 * can be taken at the end.
	 */
	double[][][] PeakProbabilityMatrixLast;
	double[][] U; //observed contact counts
	double[][] E; //expected contact counts
	int[][] X; //indicator of peak or not(-1: not peak; 1: peak)
	/**
	 * Number of kept sweeps in which each cell was labelled +1 in the sampler modes.
	 */
	int[][] X_accum;
	/**
	 * Starts as ±1 by the observed/expected ratio rule; in the default mode it is the sampled
	 * label field whose neighbour sums drive psi and the probabilities.
	 */
	int[][] PeakMatrix;
	double[][] CumulativePeakMatrix;
	/**
	 * Final per-cell peak probability written by OutputProbabilityFile, filled by whichever
	 * estimator ran.
	 */
	double[][] AvgCumulativePeakMatrix;
	int[] FragmentList;
	int[] UniqueFragmentList;
	int nUniqueFragments;
	/**
	 * Maps a fragment id to its rank among the sorted distinct ids, which is its row and column
	 * index in the matrices.
	 */
	Map<Integer, Integer> nUniqueFragmentsMap = new HashMap<Integer, Integer>();
	
	/**
	 * Each estimator adds burnIn to iter at its start, so after a run iter is the total number of
	 * iterations and the length of every path array.
	 */
	int burnIn = 10000;
	int iter = 30000;
	boolean SimulatedFieldAlgorithmMode = false;
	int ninteraction = 1;
	/**
	 * One entry per iteration; entry 0 holds the starting value.
	 */
	double[] theta_path;
	double[] phi_path;
	double[] inverse_phi_path;
	double[] psi_path;
	double[] UIsing_path;
	
	boolean verbose = false;	
	
	/**
	 * Seeds the 1para and default-mode generators; the 2paras sampler seeds with 123 on its own.
	 */
	int seed = 123;
	
	/**
	 * Shifted gamma prior on theta in the 1para sampler: theta_min is the shift, alpha the shape,
	 * beta the rate.
	 */
	double debug_theta_min = 0.5;
	double debug_theta_alpha = 2.0;
	double debug_theta_beta = 1.0;
	
	boolean debug_psi_fixed = false;
	boolean debug_convergence = false;
	double debug_psi = 0;
	double debug_psi_max = 0.8;
	boolean debug_CI = false;
	double debug_CI_value = 0.95;
	

	
	/**
	 * Gamma prior shape and rate on inverse_phi in the 1para sampler.
	 */
	double debug_phi_alpha = 0.1;
	double debug_phi_beta = 1;
	
	long sTime;
	long endTime;
	long duration;
	
	/**
	 * Starting values read by the 1para sampler; the default mode reads only the theta and psi
	 * starts.
	 */
	double debug_theta_start = 0.7;
	double debug_psi_start = 0.4;
	double debug_inverse_phi_start = 0.05;
	double theta_path_point = 1.0;
	
	/**
	 * Number of full sweeps of the label field per iteration in the default mode.
	 */
	int debug_multicycle = 1; 
	
	/**
	 * Upper bound for inverse_phi in the default mode's maximisation.
	 */
	double debug_inverse_phi_ub = 0.2;
	/**
	 * True selects medians over the kept iterations in the default mode, false selects means.
	 */
	boolean debug_median = true;

	
	boolean help = false;
	/**
	 * Neighbourhood radius in Manhattan distance for the default mode; 1 means the four adjacent
	 * cells.
	 */
	int loop = 1;
	
	
	/**
	 * Runs the whole pipeline and exits the JVM. With no arguments, a help flag, a missing file
	 * name or an unknown mode, it prints usage or a message and exits with status 0 before any
	 * file is read.
	 */
	public static void main(String[] args) throws Exception
	{
		long startTime = System.currentTimeMillis();
		if(args.length == 0)
		{
			(new HMRFHiCSFA()).help();
			System.exit(0);
		}
		//#####0. initialize some information for future use
		HMRFHiCSFA myinstance = new HMRFHiCSFA();
		
		// Help is checked only after parsing, so a help flag anywhere in the list suppresses the
		// missing-file checks below.
		myinstance.getParameters(myinstance, args);
		//#####0. end
		
		if(myinstance.help)//ask for help!
		{
			(new HMRFHiCSFA()).help();
			System.exit(0);//exit
		}
		//#####1. checking input parameters
		if(myinstance.interactionfile.equals(""))
		{
			System.out.println(
				"Please provide HiC interaction file\n");
			System.exit(0);
		}
		if(myinstance.outprobfile.equals(""))
		{
			System.out.println(
				"Please specify the filename to output the estimated peak probability\n");
			System.exit(0);
		}
		if(myinstance.outestimatorfile.equals(""))
		{
			System.out.println(
				"Please specify the filename to output the estimated parameter values\n");
			System.exit(0);
		}
		//#####1. end
		
		//#####2. run the selected mode
		//this is based on bayesian theory with the Ising model
		if(myinstance.mode.equals("1para"))//do 1-parameter update
		{					
			// loadInteractionFile must come first because PrepareMatrix reads ninteraction and
			// InteractionData. The estimator then needs the matrices and the id map that
			// PrepareMatrix builds.
			myinstance.loadInteractionFile(myinstance,myinstance.interactionfile);
			myinstance.PrepareMatrix(myinstance);
			myinstance.HiC_HMRF_Bayes_1Para_InverseGamma(myinstance);
			// duration is set before the output writers because OutputEstimatorFile prints it. The
			// reported time therefore covers loading and estimation but not writing.
			myinstance.endTime = System.currentTimeMillis();
			myinstance.duration = myinstance.endTime-startTime;
			myinstance.OutputEstimatorFile(myinstance);		
			myinstance.OutputProbabilityFile(myinstance);
			System.out.println("\nAll done. It takes HMRFHiCSFA " + myinstance.duration/1000.0 + " seconds to do 1 parameter Ising Bayes method.");
			System.exit(0);
		}
		else if(myinstance.mode.equals("2paras")) 
		{
			myinstance.loadInteractionFile(myinstance,myinstance.interactionfile);
			myinstance.PrepareMatrix(myinstance);
			myinstance.HiC_HMRF_Bayes_2Para_InverseGamma(myinstance);
			myinstance.endTime = System.currentTimeMillis();
			myinstance.duration = myinstance.endTime-startTime;
			myinstance.OutputEstimatorFile(myinstance);		
			myinstance.OutputProbabilityFile(myinstance);
			System.out.println("\nAll done. It takes HMRFHiCSFA " + myinstance.duration/1000.0 + " seconds to do 2 parameters Ising Bayes method.");
			System.exit(0);
		}
		else if(myinstance.mode.equals("SimulatedFieldAlgorithm")) 
		{
			myinstance.loadInteractionFile(myinstance,myinstance.interactionfile);
			myinstance.PrepareMatrix(myinstance);
			myinstance.HiC_HMRF_Bayes_EM_SFA(myinstance);
			myinstance.endTime = System.currentTimeMillis();
			myinstance.duration = myinstance.endTime-startTime;
			myinstance.OutputEstimatorFile(myinstance);		
			myinstance.OutputProbabilityFile(myinstance);
			System.out.println("\nAll done. It takes HMRFHiCSFA " + myinstance.duration/1000.0 + " seconds to do Simulated Field Algorithm (SFA).");
			System.exit(0);
		}
		else//say it can not read running mode
		{
			System.out.println(myinstance.mode);
			if(!(myinstance.mode.equals("1para")) && !(myinstance.mode.equals("2paras")) && !(myinstance.mode.equals("SimulatedFieldAlgorithm")))
			{
				System.out.println("Can not determine running mode. Please use standard mode: 1para, 2paras and SimulatedFieldAlgorithm.");
				System.out.println("Please look at the following help.");
				(new HMRFHiCSFA()).help();
				System.exit(0);
			}
		}
		//#####2. End
	}
	
	/**
	 * Prints usage text only; main calls it on a fresh instance, so none of the parsed options
	 * affect it.
	 */
	public void help()
	{
		System.out.println("");
		System.out.println("");   
		System.out.println("\t FastHiC is a hidden Markov random field based method for the fast detection of long-range chromosomal interactions in Hi-C data. It runs 5 times faster than our previous Bayesian method.");
		System.out.println("\t The current version is V1.0. If you have any questions, please send emails to Alex Doe at <alex.doe@mail.example> or Sam Roe <sam.roe@mail.example> or Kim Poe <kim.poe@mail.example>.");
		System.out.println("");
		System.out.println("\t Parameters:");
		System.out.println("\t --interaction\t\tspecifies the interaction file as the input.");
		System.out.println("\t --outprob\t\tspecifies a filename to output estimated peak probability results.");
		System.out.println("\t --outestimator\t\tspecifies a filename to output estimated parameter values in our model.");
		System.out.println("\t --iter\t\t\tspecifies the number of iterations in our simulated field algorithm. By default, this number is 300.");
		System.out.println("\t --neighbor or -n\tspecifies the range of neighborhood. By default, this number is 1.");
		System.out.println("\t --help or -h\t\toutputs the help texts."); 
		System.out.println("");
		System.out.println("\t Example:");
		System.out.println("\t java -jar FastHiC.jar --interaction simHiC_67frags.txt --outprob simHiC_67frags_Results_SFA.txt --outestimator simHiC_67frags_Estimated_Parameters_SFA.txt --iter 300");	
		System.out.println("");
		System.out.println("\t For help, please directly type \"java -jar FastHiC.jar\" without any parameters or use the option \"--help\" or \"-h\". ");	
	}
	
	//get the parameters from console input
	public void getParameters(HMRFHiCSFA myinstance, String[] args)
	{
		// Scans every argument, and a value option needs a following argument. For the file names,
		// --burnIn, --iter, --mode and --neighbor, that argument must also not start with '-', so
		// a negative number there leaves the default. The --debug_* value options skip that check,
		// which lets --debug_psi take a negative value. When an option repeats, the last
		// occurrence wins.
		if(args.length == 0)
		{
			myinstance.help = true;
		}
		for(int j=0; j< args.length; j++)
		{
			if(args[j].equalsIgnoreCase("--interaction") && j < args.length-1 && args[j+1].charAt(0)!='-')
			{
				myinstance.interactionfile = args[j+1];
			}	
			if(args[j].equalsIgnoreCase("--outprob") && j < args.length-1 && args[j+1].charAt(0)!='-')
			{
				myinstance.outprobfile = args[j+1];
			}	
			if(args[j].equalsIgnoreCase("--outestimator") && j < args.length-1 && args[j+1].charAt(0)!='-')
			{
				myinstance.outestimatorfile = args[j+1];
			}	
			if(args[j].equalsIgnoreCase("--burnIn") && j < args.length-1 && args[j+1].charAt(0)!='-')
			{
				myinstance.burnIn = Integer.parseInt(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--iter") && j < args.length-1 && args[j+1].charAt(0)!='-')
			{
				myinstance.iter = Integer.parseInt(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--mode") && j < args.length-1 && args[j+1].charAt(0)!='-')
			{
				myinstance.mode =  args[j+1];
			}
			if(args[j].equalsIgnoreCase("--help") || args[j].equalsIgnoreCase("-h"))
			{
				myinstance.help = true;
			}
			if((args[j].equalsIgnoreCase("--neighbor") || args[j].equalsIgnoreCase("-n")) && j < args.length-1 && args[j+1].charAt(0)!='-')
			{
				myinstance.loop = Integer.parseInt(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--verbose"))
			{
				myinstance.verbose = true;
			}
			if(args[j].equalsIgnoreCase("--debug_median"))
			{
				// Each occurrence flips the setting: the default true selects medians, one
				// --debug_median switches to means, and a second switches back.
				myinstance.debug_median = !myinstance.debug_median;
			}
			if(args[j].equalsIgnoreCase("--convergence"))
			{
				myinstance.debug_convergence = true;
			}
			if(args[j].equalsIgnoreCase("--debug_psi") && j < args.length-1)
			{
				// A negative value leaves psi sampled; for example --debug_psi 0.3 pins psi at
				// 0.3, and only the 1para sampler reads this.
				myinstance.debug_psi_fixed = true;
				myinstance.debug_psi = Double.parseDouble(args[j+1]);
				if(myinstance.debug_psi < 0)
				{
					myinstance.debug_psi_fixed = false;
				}
			}
			if(args[j].equalsIgnoreCase("--debug_CI") && j < args.length-1)
			{
				// Values outside [0,1] turn the credible-set output off again; OutputEstimatorFile
				// writes it only in 1para mode.
				myinstance.debug_CI = true;
				myinstance.debug_CI_value = Double.parseDouble(args[j+1]);
				if(myinstance.debug_CI_value>1 || myinstance.debug_CI_value<0)
				{
					myinstance.debug_CI = false;
				}
			}
			if(args[j].equalsIgnoreCase("--debug_seed") && j < args.length-1)
			{				
				myinstance.seed = Integer.parseInt(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--debug_cycle") && j < args.length-1)
			{				
				myinstance.debug_multicycle = Integer.parseInt(args[j+1]);
			}			
			if(args[j].equalsIgnoreCase("--debug_theta_min") && j < args.length-1)
			{				
				myinstance.debug_theta_min = Double.parseDouble(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--debug_theta_alpha") && j < args.length-1)
			{				
				myinstance.debug_theta_alpha = Double.parseDouble(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--debug_theta_beta") && j < args.length-1)
			{				
				myinstance.debug_theta_beta = Double.parseDouble(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--debug_phi_alpha") && j < args.length-1)
			{				
				myinstance.debug_phi_alpha= Double.parseDouble(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--debug_phi_beta") && j < args.length-1)
			{				
				myinstance.debug_phi_beta= Double.parseDouble(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--debug_psi_max") && j < args.length-1)
			{				
				myinstance.debug_psi_max= Double.parseDouble(args[j+1]);
			}		
			if(args[j].equalsIgnoreCase("--debug_theta_start") && j < args.length-1)
			{				
				myinstance.debug_theta_start = Double.parseDouble(args[j+1]);
			}	
			if(args[j].equalsIgnoreCase("--debug_psi_start") && j < args.length-1)
			{				
				myinstance.debug_psi_start = Double.parseDouble(args[j+1]);
			}	
			if(args[j].equalsIgnoreCase("--debug_inverse_phi_start") && j < args.length-1)
			{				
				myinstance.debug_inverse_phi_start = Double.parseDouble(args[j+1]);
			}
			if(args[j].equalsIgnoreCase("--debug_inverse_phi_ub") && j < args.length-1)
			{				
				myinstance.debug_inverse_phi_ub = Double.parseDouble(args[j+1]);
			}				
		}
	}
	
	//load interaction file
	public void loadInteractionFile(HMRFHiCSFA myinstance,String interactionfile) throws IOException
	{
		// Reads the file twice: the first pass counts lines to size InteractionData at one row per
		// line after the header, and the second fills it. Each row needs at least four numbers
		// separated by tabs or spaces; further columns are ignored. A shorter line, including a
		// blank one, ends the program with status 1.
		System.out.println("\nLoading the interaction file...");
		int line = 0;
		BufferedReader in = new BufferedReader(new FileReader(interactionfile));
		while(in.ready())
		{
			in.readLine();
			line++;
		}
		in.close();
		System.out.println("There are " + line + " lines in the interaction file.\n The first line is skipped as the header and the other " + (line-1) + " lines are loaded as " + (line-1) + " observations.");
		// An empty file gives -1 here, and the allocation below throws NegativeArraySizeException.
		myinstance.ninteraction = line-1;
		myinstance.InteractionData = new double[myinstance.ninteraction][4];
		
		line = -1;
		in = new BufferedReader(new FileReader(interactionfile));
		while(in.ready())
		{
			line++;
			String text = in.readLine();
			// Tabs and spaces both separate tokens, and runs of them count as one separator.
			StringTokenizer tokenizer = new StringTokenizer(text,"\t ");
			if(line == 0)
			{
				continue;//skip the header line.
			}
			else if(tokenizer.countTokens()>3)
			{
				for(int i=0;i<4;i++)
				{
					String word=tokenizer.nextToken();					
					myinstance.InteractionData[line-1][i]=Double.parseDouble(word);
				}
			}
			else
			{
				System.out.println("Error. Line " + line + " need to have at least 4 columns. However, it has only " + tokenizer.countTokens() + " cols.\n");
				System.exit(1);
			}	
		}
		in.close();
		System.out.println("Finished loading the interaction file.");
	}	
	
	//prepare to use the data
	public void PrepareMatrix(HMRFHiCSFA myinstance)
	{
		// Turns fragment ids into dense indices and fills the observed and expected matrices. Both
		// ids of every pair go into FragmentList, which is sorted and de-duplicated into
		// UniqueFragmentList. For rows (5,3) and (3,9), FragmentList sorts to 3,3,5,9 and the
		// ranks are 3→0, 5→1, 9→2. The first row, stored as (3,5), then fills cell [0][1].
		myinstance.InteractionSortedData = new double[myinstance.ninteraction][4];	
		myinstance.FragmentList = new int[myinstance.ninteraction*2];
		for(int i=0; i < myinstance.ninteraction; i++)
		{
			//order each pair so that InteractionSortedData[i][0] <= InteractionSortedData[i][1]
			myinstance.FragmentList[2*i] = (int) myinstance.InteractionData[i][0];
			myinstance.FragmentList[2*i+1] = (int) myinstance.InteractionData[i][1];
			if(myinstance.InteractionData[i][0] > myinstance.InteractionData[i][1])//smaller fragment id goes first.
			{
				myinstance.InteractionSortedData[i][1] = myinstance.InteractionData[i][0];
				myinstance.InteractionSortedData[i][0] = myinstance.InteractionData[i][1];
			}
			else
			{
				myinstance.InteractionSortedData[i][0] = myinstance.InteractionData[i][0];
				myinstance.InteractionSortedData[i][1] = myinstance.InteractionData[i][1];
			}
			myinstance.InteractionSortedData[i][2] = myinstance.InteractionData[i][2];
			myinstance.InteractionSortedData[i][3] = myinstance.InteractionData[i][3];
		}
		
		// Sorting puts equal ids next to each other, so the two passes below need to compare only
		// adjacent entries.
		Arrays.sort(myinstance.FragmentList);
		//get unique fragments
		int n_uniq=1;
		// The count starts at 1 for the first entry, which assumes at least one interaction row;
		// with none, FragmentList is empty and FragmentList[0] below throws.
		for(int i=1;i<2*myinstance.ninteraction;i++)
		{
			if(myinstance.FragmentList[i] != myinstance.FragmentList[i-1])
			{
				n_uniq++;
			}
		}
		System.out.println(n_uniq + " fragments in the data set.");
		myinstance.nUniqueFragments = n_uniq;
		myinstance.UniqueFragmentList = new int[n_uniq];
		myinstance.UniqueFragmentList[0]=myinstance.FragmentList[0];
		n_uniq = 1;
		for(int i=1;i<2*myinstance.ninteraction;i++)
		{
			if(myinstance.FragmentList[i] != myinstance.FragmentList[i-1])
			{
				myinstance.UniqueFragmentList[n_uniq] = myinstance.FragmentList[i]; 
				n_uniq++;
			}
		}
		for(int i=0;i<myinstance.nUniqueFragments;i++)
		{
			myinstance.nUniqueFragmentsMap.put(myinstance.UniqueFragmentList[i], i);
		}
		
		myinstance.ExpectedInteractionMatrix = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		myinstance.ObservedInteractionMatrix = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		for(int i=0;i<myinstance.nUniqueFragments;i++)
		{
			for(int j=0;j<myinstance.nUniqueFragments;j++)
			{
				myinstance.ExpectedInteractionMatrix[i][j]=0.0;
				myinstance.ObservedInteractionMatrix[i][j]=0.0;
			}
		}
		// Because the smaller id comes first, a1 is never above a2, so only the upper triangle is
		// filled, or the diagonal for a pair of a fragment with itself. A pair listed twice keeps
		// the counts of its last row.
		for(int i=0;i<myinstance.ninteraction;i++)
		{
			int a1, a2;
			a1 = myinstance.nUniqueFragmentsMap.get((int)myinstance.InteractionSortedData[i][0]);
			a2 = myinstance.nUniqueFragmentsMap.get((int)myinstance.InteractionSortedData[i][1]);
			myinstance.ObservedInteractionMatrix[a1][a2] = myinstance.InteractionSortedData[i][2];
			myinstance.ExpectedInteractionMatrix[a1][a2] = myinstance.InteractionSortedData[i][3];			
		}
		// Pairs absent from the input stay at observed 0. They, and pairs with a non-positive
		// expected count, get expected 0.00001 so that the observed/expected ratio used for
		// initial labels stays finite.
		for(int i=0;i<myinstance.nUniqueFragments-1;i++)
		{
			for(int j=i+1;j<myinstance.nUniqueFragments;j++)
			{
				if(myinstance.ExpectedInteractionMatrix[i][j]<=0.0)
				{
					myinstance.ExpectedInteractionMatrix[i][j]=0.00001;//avoid 0 value
				}
			}
		}
		System.out.println("Finished preparing the matrix.");
	}	
	
	//use gibbs sampler to do 1 parameter update
	public void HiC_HMRF_Bayes_1Para_InverseGamma(HMRFHiCSFA myinstance)
	{
		// Metropolis-within-Gibbs sampler. Each iteration takes one random-walk step with standard
		// deviation 0.01 for theta, inverse_phi and, unless fixed, psi. Each step is accepted with
		// probability min(1, exp of the change in its log conditional). Then every upper-triangle
		// label X is swept once. After burn-in, each sweep adds 1 to X_accum for every cell
		// labelled +1, and the final probability is that count divided by the number of kept
		// sweeps.
		int i,j,iter_id;
		//initialization
		double theta_alpha = myinstance.debug_theta_alpha;
		double theta_beta = myinstance.debug_theta_beta;
		double theta_min = myinstance.debug_theta_min;
		double phi_alpha = myinstance.debug_phi_alpha;
		double phi_beta = myinstance.debug_phi_beta; 
		double theta = myinstance.debug_theta_start;
		double inverse_phi = myinstance.debug_inverse_phi_start;
		double phi = 1/inverse_phi;
		double psi = myinstance.debug_psi_start;
		double UIsing = 0.0;
		U = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		E = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		X = new int[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		X_accum = new int[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		// iter becomes the total chain length. The loop reads the field iter, which is this same
		// value because myinstance is the running instance. With the defaults, 10000 + 30000 gives
		// 40000 iterations, and the last 30000 are kept.
		myinstance.iter = myinstance.burnIn + myinstance.iter;
		myinstance.theta_path = new double[myinstance.iter];
		myinstance.phi_path = new double[myinstance.iter];
		myinstance.inverse_phi_path = new double[myinstance.iter];
		myinstance.psi_path = new double[myinstance.iter];
		myinstance.UIsing_path = new double[myinstance.iter];
		myinstance.theta_path[0]=theta;
		myinstance.phi_path[0]=phi;
		myinstance.inverse_phi_path[0]=inverse_phi;
		myinstance.psi_path[0]=psi;
		if(myinstance.debug_psi_fixed)
		{
			myinstance.psi_path[0] = myinstance.debug_psi;
			psi = myinstance.debug_psi;
		}
		myinstance.UIsing_path[0]=UIsing;
		myinstance.PeakMatrix = new int[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		myinstance.CumulativePeakMatrix = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		myinstance.AvgCumulativePeakMatrix = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		//get U E and X		
		for(i=0;i<myinstance.nUniqueFragments-1;i++)
		{
			for(j=i+1;j<myinstance.nUniqueFragments;j++)
			{
				// The initial label is +1 only when observed is more than twice expected: 7 over 3
				// gives 2.33 and a peak, while 6 over 3 gives exactly 2 and a non-peak.
				double a = myinstance.ObservedInteractionMatrix[i][j]/myinstance.ExpectedInteractionMatrix[i][j];
				if(a>2)
				{
					myinstance.PeakMatrix[i][j] = 1;
					X[i][j] = 1;
				}
				else
				{
					myinstance.PeakMatrix[i][j] = -1;
					X[i][j] = -1;
				}
				myinstance.CumulativePeakMatrix[i][j] = 0;
				X_accum[i][j] = 0;
				U[i][j] = myinstance.ObservedInteractionMatrix[i][j];
				E[i][j] = myinstance.ExpectedInteractionMatrix[i][j];
			}
		}
		//simulation starts
		//gibbs sampler
		Random rnd = new Random();
		// A fixed seed means the same input and options reproduce the same chain.
		rnd.setSeed(myinstance.seed);
		for(iter_id = 1; iter_id < iter; iter_id++)
		{	
		    //for theta
			if(iter_id % 100 == 0)
			{
				System.out.println("Iteration " + iter_id + " : theta = " + theta + " inverse.phi = " + inverse_phi + " psi = " + psi);
			}
			//propose theta_n+1
			double theta_propose;
			// Proposals below theta_min are redrawn rather than rejected, which keeps log(theta -
			// theta_min) in the prior term defined.
			theta_propose = theta + 0.01 * rnd.nextGaussian();
			while(theta_propose < theta_min)
			{
				theta_propose = theta + 0.01 * rnd.nextGaussian();
			}
			//claculate the likelihood function
			double x,f;
			x = theta;
			// The log conditional of theta is the shifted gamma prior plus, for every cell, the
			// negative binomial terms that involve theta. (X+1)/2 is integer 0 or 1, so a non-peak
			// cell has mean E and a peak cell has mean E*exp(theta).
			f = (theta_alpha-1)*Math.log(x-theta_min) - theta_beta * (x-theta_min);
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					f = f - (phi+U[i][j])*Math.log(phi + E[i][j]*Math.exp(x*(X[i][j]+1)/2)) + U[i][j]*x*((X[i][j]+1)/2);
				}
			}
			double logConTheta = f;
			x = theta_propose;
			f = (theta_alpha-1)*Math.log(x-theta_min) - theta_beta * (x-theta_min);
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					f = f - (phi+U[i][j])*Math.log(phi + E[i][j]*Math.exp(x*(X[i][j]+1)/2)) + U[i][j]*x*((X[i][j]+1)/2);
				}
			}
			double logConTheta_propose = f;
			// A proposal with a higher log conditional gives alpha above 1 and is always accepted;
			// a drop of 0.7 gives alpha of about 0.50.
			double alpha = Math.exp(logConTheta_propose-logConTheta);
			if(rnd.nextDouble()<=alpha)
			{
				theta = theta_propose;
			}
			myinstance.theta_path[iter_id] = theta;
			
			//for inverse_phi
			double inverse_phi_propose;
			// Non-positive proposals are redrawn because the terms below need 1/x and log(x) with
			// x above 0.
			inverse_phi_propose = inverse_phi + 0.01 * rnd.nextGaussian();
			while(inverse_phi_propose <= 0)
			{
				inverse_phi_propose = inverse_phi + 0.01 * rnd.nextGaussian();
			}
			//claculate the likelihood function
			x = inverse_phi;
			// Gamma prior with shape phi_alpha and rate phi_beta on inverse_phi, followed by the
			// full negative binomial log likelihood with size 1/inverse_phi.
			f = (phi_alpha-1)*Math.log(x) - phi_beta * x;
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					// Unlike the theta step, the gamma-function terms depend on phi and must stay.
					f = f - (1/x)*Math.log(x) -(1/x + U[i][j])*Math.log(1/x + E[i][j]*Math.exp(theta*(X[i][j]+1)/2)) + Gamma.logGamma(1/x+U[i][j])-Gamma.logGamma(1/x);
				}
			}
			double logConInversePhi = f;
			x = inverse_phi_propose;
			f = (phi_alpha-1)*Math.log(x) - phi_beta * x;
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					f = f - (1/x)*Math.log(x) -(1/x + U[i][j])*Math.log(1/x + E[i][j]*Math.exp(theta*(X[i][j]+1)/2)) + Gamma.logGamma(1/x+U[i][j])-Gamma.logGamma(1/x);
				}
			}
			double logConInversePhi_propose = f;
			alpha = Math.exp(logConInversePhi_propose-logConInversePhi);
			if(rnd.nextDouble()<=alpha)
			{
				inverse_phi = inverse_phi_propose;
			}
			// phi is refreshed from the current inverse_phi whether or not the proposal was
			// accepted, since the theta and X steps use phi.
			phi=1/inverse_phi;
			myinstance.phi_path[iter_id] = phi;
			myinstance.inverse_phi_path[iter_id]=inverse_phi;

			if(!myinstance.debug_psi_fixed)
			{
				double psi_propose;
				//for psi
				psi_propose = psi + 0.01 * rnd.nextGaussian();
				// Proposals outside [0, debug_psi_max] are redrawn.
				while(psi_propose<0 | psi_propose>myinstance.debug_psi_max)
				{
					psi_propose = psi + 0.01 * rnd.nextGaussian();
				}
				//claculate the likelihood function
				x = psi;
				f = 0;//reset
				// This pseudo-likelihood covers interior cells only: i from 1 and j from i+2 up to
				// n-2 keep all four neighbours inside the upper triangle. Each cell adds psi*X*s
				// minus the log of its two-state normaliser, where s is the neighbour sum.
				for(i = 1; i < myinstance.nUniqueFragments-2; i++)
				{
					for(j = i+2; j< myinstance.nUniqueFragments-1; j++)
					{
						double neighbour_i_j = X[i][j-1] + X[i+1][j] + X[i-1][j] + X[i][j+1];
						f = f + x * X[i][j] * neighbour_i_j - Math.log(Math.exp(x*neighbour_i_j+UIsing)+Math.exp(-x*neighbour_i_j-UIsing));	
					}
				}
				double logConPsi = f;
				x = psi_propose;
				f = 0;//reset
				for(i = 1; i < myinstance.nUniqueFragments-2; i++)
				{
					for(j = i+2; j < myinstance.nUniqueFragments-1; j++)
					{
						double neighbour_i_j = X[i][j-1] + X[i+1][j] + X[i-1][j] + X[i][j+1];
						f = f + x * X[i][j] * neighbour_i_j - Math.log(Math.exp(x*neighbour_i_j+UIsing)+Math.exp(-x*neighbour_i_j-UIsing));			
					}
				}
				double logConPsi_propose = f;
				alpha = Math.exp(logConPsi_propose-logConPsi);
				if(rnd.nextDouble()<=alpha)
				{
					psi = psi_propose;
				}
				myinstance.psi_path[iter_id] = psi;
			}
			else
			{
				myinstance.psi_path[iter_id] = myinstance.debug_psi;
				psi = myinstance.debug_psi;
			}
			
			//for Uising
			myinstance.UIsing_path[iter_id] = UIsing;	
			
			//for X accroding to its full contional distribution
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				// A neighbour counts only if it lies inside the matrix and strictly above the
				// diagonal; for example, cell (0,1) has only X[0][2]. Cells earlier in the sweep
				// already carry their new labels.
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					double neighbour_i_j = 0.0;
					if(i>0 && i-1<j)
					{
						neighbour_i_j += X[i-1][j];
					}
					if(i<myinstance.nUniqueFragments-1 && i+1<j)
					{
						neighbour_i_j += X[i+1][j];
					}
					if(j>0 && i<j-1)
					{
						neighbour_i_j += X[i][j-1];
					}
					if(j<myinstance.nUniqueFragments-1 && i<j+1)
					{
						neighbour_i_j += X[i][j+1];
					}
					//for the current state of X_i_j:
					x = X[i][j];
					f = -(phi+U[i][j])*Math.log(phi + E[i][j]*Math.exp((theta*(x+1)/2)));
					f += U[i][j] * theta * (x+1)/2;
					f = f + UIsing * x + psi * x * neighbour_i_j;
					double logConXij = f;
					
					//for the flipped state of X_i_j:
					x = -X[i][j];
					f = -(phi+U[i][j])*Math.log(phi + E[i][j]*Math.exp((theta*(x+1)/2)));
					f += U[i][j] * theta * (x+1)/2;
					f = f + UIsing * x + psi * x * neighbour_i_j;
					double logConXij_propose = f;
					// With equal data terms, psi 0.4 and s 2, moving from -1 to +1 raises the
					// Ising term by 1.6, so alpha is about 4.95 and the flip always happens.
					alpha = Math.exp(logConXij_propose-logConXij);
					if(rnd.nextDouble()<=alpha)
					{
						X[i][j] = -X[i][j];
					}
				}
			}

			if(iter_id >= myinstance.burnIn)//begin storing data
			{
				for(i=0;i<myinstance.nUniqueFragments-1;i++)
				{
					for(j=i+1;j<myinstance.nUniqueFragments;j++)
					{
						// (X+1)/2 adds 1 for a peak and 0 for a non-peak.
						X_accum[i][j]=X_accum[i][j]+(X[i][j]+1)/2;
					}
				}
			}
		}//end gibbs sampler
		// ratio is the number of kept sweeps, iterations burnIn to iter-1, which equals the --iter
		// value given before burnIn was added.
		int ratio = myinstance.iter-myinstance.burnIn;
		for(i=0;i<myinstance.nUniqueFragments-1;i++)
		{
			for(j=i+1;j<myinstance.nUniqueFragments;j++)
			{
				myinstance.AvgCumulativePeakMatrix[i][j]=(double)X_accum[i][j]/ratio;
			}
		}
	}//end 1 parameter function
	
	//for equation log.lik + c
	public double loglikelihood(double theta, double inversephi)
	{
		// Expected complete-data log likelihood used by the default mode. It covers cells with i
		// from 1 below n-3 and j from i+2 below n-1. Each cell adds the negative binomial log
		// likelihoods for mean E*exp(theta) and for mean E, weighted by PeakProbabilityMatrix and
		// by 1 minus it. It reads the instance matrices directly, so PeakProbabilityMatrix must
		// already hold the previous iteration's probabilities.
		double[][] PeakLogProb;
		double[][] NonpeakLogProb;
		double[][] TotalLogProb;
		PeakLogProb = new double[nUniqueFragments][nUniqueFragments];
		NonpeakLogProb = new double[nUniqueFragments][nUniqueFragments];
		TotalLogProb = new double[nUniqueFragments][nUniqueFragments];
		double f = 0;
		if(inversephi > 0)
		{
			for(int i = 1; i < nUniqueFragments-3; i++)
			{
				for(int j = i+2; j < nUniqueFragments-1; j++)
				{
					// theta*2/2 and theta*0/2 are the (x+1)/2 factor written out for x = +1 and x
					// = -1, giving exponents theta and 0.
					PeakLogProb[i][j] = -(1/inversephi)*Math.log(inversephi) - (1/inversephi + ObservedInteractionMatrix[i][j])*Math.log(1/inversephi + ExpectedInteractionMatrix[i][j]*Math.exp((theta*2/2))) + Gamma.logGamma(1/inversephi + ObservedInteractionMatrix[i][j]) - Gamma.logGamma(1/inversephi) +ObservedInteractionMatrix[i][j]*theta*2/2;
					NonpeakLogProb[i][j] = -(1/inversephi)*Math.log(inversephi) - (1/inversephi + ObservedInteractionMatrix[i][j])*Math.log(1/inversephi + ExpectedInteractionMatrix[i][j]*Math.exp((theta*0/2))) +Gamma.logGamma(1/inversephi + ObservedInteractionMatrix[i][j]) - Gamma.logGamma(1/inversephi) +ObservedInteractionMatrix[i][j]*theta*0/2;
					TotalLogProb[i][j]=PeakLogProb[i][j]*PeakProbabilityMatrix[i][j]+NonpeakLogProb[i][j]*(1-PeakProbabilityMatrix[i][j]);
					f = f + TotalLogProb[i][j];
				}
			}
		}
		else
		{
			// A non-positive inverse_phi returns -1e10 instead of evaluating 1/inversephi and its
			// log, so a maximiser moves away from it.
			f = -10000000000.0;
		}
		return(f);
	}
		
	//for minimizer -log.lik
	public double minusprofileloglikelihood(double theta)
	{	
		double inverse_phi_lb = Math.pow(0.1,2.0);
		double inverse_phi_ub = debug_inverse_phi_ub;
		class MyFunDefine implements Function
		{
			@Override
			public double myfun(double a, double b)
			{
				return -loglikelihood(b,a);
			}
		}
		double minimizer = goldenSectionSearch(inverse_phi_lb,inverse_phi_ub,inverse_phi_lb+0.618*(inverse_phi_ub-inverse_phi_lb),theta, Math.pow(0.1,3.0), new MyFunDefine());		
		return -loglikelihood(theta,minimizer);
	}
	
	//for minimizer of -log.lik about theta
	public double minusprofileloglikelihood_inverse_phi(double inverse_phi)
	{		
		double theta_lb = Math.pow(0.1,6.0);
		double theta_ub = 10.0;
		class MyFunDefine implements Function
		{
			@Override
			public double myfun(double a, double b)
			{
				return -loglikelihood(a,b);
			}
		}
		double minimizer = goldenSectionSearch(theta_lb,theta_ub,theta_lb+0.618*(theta_ub-theta_lb),inverse_phi, Math.pow(0.1,2.0), new MyFunDefine());		
		return -loglikelihood(minimizer,inverse_phi);
	}	
	
	//EM algorithm
	public void HiC_HMRF_Bayes_EM_SFA(HMRFHiCSFA myinstance)
	{
		// Default estimator; each iteration runs five steps. It maximises loglikelihood over theta
		// and inverse_phi within fixed bounds. It picks psi by golden section search on a
		// pseudo-likelihood from PeakMatrix and PeakProbabilityMatrix. It computes each cell's
		// peak-versus-non-peak log likelihood ratio and resamples PeakMatrix debug_multicycle
		// times. Finally it recomputes every probability from the ratio and the new neighbour
		// sums. The result is each cell's median or mean over the last burnIn iterations.
		int i,j,iter_id;
		//initialization
		double theta = myinstance.debug_theta_start;
		// This mode starts from phi 20, inverse_phi 0.05, and does not read
		// debug_inverse_phi_start.
		double phi = 20;
		double inverse_phi = 1/phi;
		double psi = myinstance.debug_psi_start;
		double UIsing = 0.0;
		U = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		E = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		X = new int[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		double[][] LogProbabilityRatio = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		X_accum = new int[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		// burnIn is set to 19 here and counts the trailing iterations kept for the result. With
		// --iter 30000 the loop runs iterations 1 to 30018 and keeps 30000 to 30018.
		myinstance.burnIn = 19;
		myinstance.iter=myinstance.burnIn + myinstance.iter;
		myinstance.theta_path = new double[myinstance.iter];
		myinstance.phi_path = new double[myinstance.iter];
		myinstance.inverse_phi_path = new double[myinstance.iter];
		myinstance.psi_path = new double[myinstance.iter];
		myinstance.UIsing_path = new double[myinstance.iter];
		myinstance.theta_path[0]=theta;
		myinstance.phi_path[0]=phi;
		myinstance.inverse_phi_path[0]=inverse_phi;
		myinstance.psi_path[0]=psi;
		myinstance.UIsing_path[0]=UIsing;
		myinstance.PeakMatrix = new int[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		myinstance.PeakProbabilityMatrix = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		myinstance.CumulativePeakMatrix = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		myinstance.AvgCumulativePeakMatrix = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];	
		myinstance.PeakProbabilityMatrixLast = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments][myinstance.burnIn];
		
		//get U E and X.		
		for(i=0;i<myinstance.nUniqueFragments-1;i++)
		{
			for(j=i+1;j<myinstance.nUniqueFragments;j++)
			{
				double a = myinstance.ObservedInteractionMatrix[i][j]/myinstance.ExpectedInteractionMatrix[i][j];
				if(a>2)
				{
					myinstance.PeakMatrix[i][j] = 1;
					// Initial probabilities are exactly 1 or 0, so the first maximisation weights
					// each cell entirely by its ratio-rule label.
					myinstance.PeakProbabilityMatrix[i][j] = 1.0;
					X[i][j] = 1;
				}
				else
				{
					myinstance.PeakMatrix[i][j] = -1;
					myinstance.PeakProbabilityMatrix[i][j] = 0.0;
					X[i][j] = -1;
				}
				myinstance.CumulativePeakMatrix[i][j] = 0;
				X_accum[i][j] = 0;
				U[i][j] = myinstance.ObservedInteractionMatrix[i][j];
				E[i][j] = myinstance.ExpectedInteractionMatrix[i][j];
			}
		}
		//simulation starts
		//EM algorithm
		Random rnd = new Random();
		rnd.setSeed(myinstance.seed);
		  //starting EM algorithm
		
		for(iter_id = 1; iter_id<iter; iter_id++)
		{	
			// Progress is printed every 10 iterations up to the iteration after collection starts.
			if(iter_id<(myinstance.iter-myinstance.burnIn+1) && iter_id%10==0){
			System.out.println("Iteration " + iter_id + " : theta = " + theta + " inverse.phi = " + inverse_phi + " psi = " + psi);
			}	
			//starting for theta and inverse_phi
			if(iter_id == (myinstance.iter-myinstance.burnIn+1))
				{
					System.out.println("starting to collection information for results");
				}
			double inverse_phi_lb = Math.pow(0.1, 2.0);
			double inverse_phi_ub = myinstance.debug_inverse_phi_ub;
			double theta_lb = myinstance.debug_theta_min;
			double theta_ub = 3;
			double[] start = new double[2];
			// Each maximisation starts from the previous iteration's estimates; entry 0 of the
			// paths holds the starting values.
			start[0] = myinstance.theta_path[iter_id-1];
			start[1] = myinstance.inverse_phi_path[iter_id-1];
			  
			class MultivariateFunctionClass implements MultivariateFunction
			{
				@Override
				public double value(double[] point) throws DimensionMismatchException {
				    double local_theta=point[0];
				    double local_inverse_phi=point[1];
				    return -loglikelihood(local_theta,local_inverse_phi);
				}
			}
		    MultivariateFunctionClass objective = new MultivariateFunctionClass();
		    // BOBYQA with 4 interpolation points, the smallest count the library accepts for 2
		    // variables. It minimises the negated log likelihood in at most 500 evaluations, with
		    // theta in [debug_theta_min, 3] and inverse_phi in [0.01, debug_inverse_phi_ub].
		    BOBYQAOptimizer optimizer = new BOBYQAOptimizer(4);
		    double[] lowers = {theta_lb, inverse_phi_lb};
		    double[] uppers = {theta_ub,inverse_phi_ub};
		    PointValuePair optimum = optimizer.optimize(500, objective, GoalType.MINIMIZE,start,lowers,uppers);

			theta = optimum.getPoint()[0];
			myinstance.theta_path[iter_id] = theta;
			inverse_phi = optimum.getPoint()[1];
			myinstance.inverse_phi_path[iter_id] = inverse_phi;
			
			
			//starting for psi
			double psi_lb = Math.pow(0.1,10.0);
			double psi_ub = myinstance.debug_psi_max;
			class MyFunDefineTemperature implements Function
			{
				@Override
				public double myfun(double a, double b)
				{
					return(minusloglikelihood_temperature(a));
				}
				public double minusloglikelihood_temperature(double psi)
				{	
					// Each interior cell is treated as a two-state conditional given its
					// neighbours in PeakMatrix. Its log probability is averaged over the states
					// with weights from PeakProbabilityMatrix, and the negated total is returned
					// so the search can minimise it.
					double f =0;
					double neighbour_i_j = 0;
					if(loop == 1){
						for(int i = 1; i < nUniqueFragments-3; i++)
						{
							for(int j = i+2; j < nUniqueFragments-1; j++)
							{
								neighbour_i_j = PeakMatrix[i][j-1]
										+ PeakMatrix[i+1][j] 
										+ PeakMatrix[i-1][j] 
										+ PeakMatrix[i][j+1];
								f = f + PeakProbabilityMatrix[i][j] * (psi*1*neighbour_i_j-Math.log(Math.exp(psi*neighbour_i_j)+Math.exp(-psi*neighbour_i_j))) 
										+(1-PeakProbabilityMatrix[i][j]) * (psi*(-1)*neighbour_i_j-Math.log(Math.exp(psi*neighbour_i_j)+Math.exp(-psi*neighbour_i_j)));			
							}
						}
					}
					else
					{
						for(int i=1; i<nUniqueFragments-3; i++)
						{
							for(int j=i+2; j<nUniqueFragments-1; j++)
							{		
								neighbour_i_j = 0;
								int n_neighbour = 0;
								boolean boundary = false;
								// The window is every (i1,j1) other than (i,j) with |i1-i|+|j1-j| <= loop
								// that lies inside the matrix and above the diagonal. For loop 2 that is
								// 12 positions before filtering.
								for(int j1=j-loop;j1<=j+loop;j1++)
								{
									// dis shrinks as the column offset grows, which keeps (i1,j1)
									// within Manhattan distance loop of (i,j).
									int dis = loop - Math.abs(j1-j);
									for(int i1=i-dis;i1<=i+dis;i1++)
									{
										if(i1<j1 && i1>=0 && j1>=0 && i1<=nUniqueFragments-1 && j1<=nUniqueFragments-1 && (i1!=i || j1!=j))
										{
											n_neighbour++;
											neighbour_i_j = neighbour_i_j + PeakMatrix[i1][j1];	
										}		
									}
								}
								//only cells with a complete neighbourhood contribute
								boundary = (n_neighbour == 2*loop*(loop+1));
								if(boundary)
								{
									f = f + PeakProbabilityMatrix[i][j] * ( psi*1*neighbour_i_j - Math.log(Math.exp(psi*neighbour_i_j)+Math.exp(-psi*neighbour_i_j))) 
											+ (1-PeakProbabilityMatrix[i][j]) * (psi*(-1)*neighbour_i_j - Math.log(Math.exp(psi*neighbour_i_j)+Math.exp(-psi*neighbour_i_j)));
					
								}
							}
						}
					}
					
					return -f;
				}
			}
			
			// psi is searched in [1e-10, debug_psi_max] and stops once the bracket is narrower
			// than 0.001. The 0 passes through as remain, and the objective ignores it.
			psi = goldenSectionSearch(psi_lb,psi_ub,psi_lb+0.618*(psi_ub-psi_lb),0,Math.pow(0.1,3.0),new MyFunDefineTemperature());
			psi_path[iter_id] = psi;			
			//for Uising			
			UIsing_path[iter_id] = UIsing;
			
			//calculate the log ratio of peak versus non-peak likelihood
			for(i=0;i<myinstance.nUniqueFragments-1;i++){
				for(j=i+1;j<myinstance.nUniqueFragments;j++){
					// The gamma-function and size terms are equal for both states and drop out.
					// What remains is -(phi+U)*(log(phi+E*exp(theta)) - log(phi+E)) + U*theta with
					// phi = 1/inverse_phi, using the values just estimated.
					LogProbabilityRatio[i][j] = -(1/inverse_phi_path[iter_id] + ObservedInteractionMatrix[i][j])*(Math.log(1/inverse_phi_path[iter_id] + ExpectedInteractionMatrix[i][j]* Math.exp(theta_path[iter_id]))-Math.log(1/inverse_phi_path[iter_id] + ExpectedInteractionMatrix[i][j]))+ObservedInteractionMatrix[i][j]*theta_path[iter_id];
				} 
			}
			
			
			//for simulated field algorithm
			for(int cycle = 1;cycle<=myinstance.debug_multicycle;cycle++)
    	    {
    	        // Each cell becomes a peak with the logistic probability of 2*psi*s plus its log
    	        // ratio; the Ising terms for +1 and -1 differ by 2*psi*s. For psi 0.4, s 2 and
    	        // ratio -1, the exponent is 0.6 and the probability is 1-1/(1+1.822), about 0.646.
    	        if(loop == 1)
    	        {
    	        	for(i = 0; i < myinstance.nUniqueFragments-1; i++)
    	        	{
						for(j = i+1; j<myinstance.nUniqueFragments; j++)
	    	        	{
							double neighbour_i_j = 0;
							if(i > 0 && i-1 < j)
							{
								neighbour_i_j = neighbour_i_j + PeakMatrix[i-1][j];
							}
							if(i < myinstance.nUniqueFragments-1 && i+1 < j)
							{
								neighbour_i_j = neighbour_i_j + PeakMatrix[i+1][j];													
							}
							if(j > 0 && i < j-1)
							{
								neighbour_i_j = neighbour_i_j + PeakMatrix[i][j-1];
							}
							if(j < myinstance.nUniqueFragments-1 && i < j+1)
							{
								neighbour_i_j = neighbour_i_j + PeakMatrix[i][j+1];
							}
							double peakprob = 1-1/(1 + Math.exp(psi_path[iter_id] * neighbour_i_j * 2 + LogProbabilityRatio[i][j]));
							if(rnd.nextDouble()<peakprob)
							{
								PeakMatrix[i][j] = 1;
							} 
							else
							{
								PeakMatrix[i][j] = -1;
							} 							
						}
					}
    	        } 
    	        else
    	        {
    	        	for (i=0; i<myinstance.nUniqueFragments-1; i++)
    	        	{
						for(j=i+1;j<myinstance.nUniqueFragments;j++)
						{
							double neighbour_i_j = 0;
							// The neighbour sum runs over the diamond of radius loop, inside the
							// matrix, above the diagonal and excluding (i,j). Unlike the psi
							// objective, edge cells with fewer neighbours are still updated.
							for(int j1=j-loop;j1<=j+loop;j1++)
							{
								int dis = loop - Math.abs(j1-j);
								for(int i1=i-dis;i1<=i+dis;i1++)
								{
									if(i1<j1 && i1>=0 && j1>=0 && i1<=nUniqueFragments-1 && j1<=nUniqueFragments-1 && (i1!=i || j1!=j))
									{
										neighbour_i_j = neighbour_i_j + PeakMatrix[i1][j1];									
									}
								}
							}
							double peakprob = 1-1/(1 + Math.exp(psi_path[iter_id] * neighbour_i_j * 2 + LogProbabilityRatio[i][j]));
							if(rnd.nextDouble()<peakprob)
							{
								PeakMatrix[i][j] = 1;
							} 
							else
							{
								PeakMatrix[i][j] = -1;
							}
						}
					}
    	        }
    	    }
			
			//calculate and get the probability of peak
			for (i=0; i<myinstance.nUniqueFragments-1; i++)
    	    {
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
    	            // Same formula as the sampling step but without a draw, applied after the last
    	            // sweep. These values weight the next iteration's loglikelihood and psi
    	            // objective.
    	            if(loop != 1)
    	            {
						double neighbour_i_j = 0;
						for(int j1=j-loop;j1<=j+loop;j1++)
						{
							int dis = loop - Math.abs(j1-j);
							for(int i1=i-dis;i1<=i+dis;i1++)
							{
								if(i1 < j1 && i1 >= 0 && j1>=0 && i1 <= nUniqueFragments-1 && j1 <= nUniqueFragments-1 && (i1 != i || j1 != j))
								{
									neighbour_i_j = neighbour_i_j + PeakMatrix[i1][j1];
								}
							}
						}
						PeakProbabilityMatrix[i][j] = 1-1/(1 + Math.exp(psi_path[iter_id] * neighbour_i_j * 2 + LogProbabilityRatio[i][j]));
					}
					else //loop==1
					{
						double neighbour_i_j = 0;
						if(i > 0 && i-1<j)
						{
							neighbour_i_j = neighbour_i_j + PeakMatrix[i-1][j];
						}
						if(i < myinstance.nUniqueFragments-1 && i+1<j)
						{
							neighbour_i_j = neighbour_i_j + PeakMatrix[i+1][j];													
						}
						if(j>0 && i<j-1)
						{
							neighbour_i_j = neighbour_i_j + PeakMatrix[i][j-1];
						}
						if(j < myinstance.nUniqueFragments-1 && i<j+1)
						{
							neighbour_i_j = neighbour_i_j + PeakMatrix[i][j+1];
						}
						PeakProbabilityMatrix[i][j] = 1-1/(1 + Math.exp(psi_path[iter_id] * neighbour_i_j * 2 + LogProbabilityRatio[i][j]));
					}
				}
			}

		    // Storage offsets run from 0 at iteration iter-burnIn to burnIn-1 at the last
		    // iteration.
		    if(iter_id >= myinstance.iter-myinstance.burnIn)//starting to collect results over the last burnIn iterations
			{
		    	if(!myinstance.debug_median)
		    	{
			    	for(i=0;i<myinstance.nUniqueFragments-1;i++)
			    	{
			    		for(j=i+1;j<myinstance.nUniqueFragments;j++)
			    		{
			    			CumulativePeakMatrix[i][j]=CumulativePeakMatrix[i][j]+PeakProbabilityMatrix[i][j];
			    		}
			    	}
		    	}
		    	else
		    	{
			    	for(i=0;i<myinstance.nUniqueFragments-1;i++)
			    	{
			    		for(j=i+1;j<myinstance.nUniqueFragments;j++)
			    		{
			    			myinstance.PeakProbabilityMatrixLast[i][j][iter_id-(myinstance.iter-myinstance.burnIn)]=PeakProbabilityMatrix[i][j];
			    		}
			    	}
		    	}
			}
	    }//end for iterion		
		
		double[]numArray = new double[myinstance.burnIn];
		// Mean branch divides the summed probabilities by burnIn. The median branch copies each
		// cell's stored values into numArray, which is reused and re-sorted for every cell.
		if(!myinstance.debug_median)
		{
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					myinstance.AvgCumulativePeakMatrix[i][j]=CumulativePeakMatrix[i][j]/myinstance.burnIn;
				}
			}			
		}
		else
		{
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{				
					for(int n=0;n<myinstance.burnIn ; n++)
					{	
						numArray[n]=myinstance.PeakProbabilityMatrixLast[i][j][n];
					}
					Arrays.sort(numArray);
					// With burnIn set to 19 the length is odd, so the middle element, index 9, is
					// taken.
					if(numArray.length%2==0){
						myinstance.AvgCumulativePeakMatrix[i][j]=(numArray[numArray.length/2]+numArray[numArray.length/2-1])/2;
					}
					else{
						myinstance.AvgCumulativePeakMatrix[i][j]=numArray[numArray.length/2];
					}
				}
			}			
		}
	}//end EM algorithm
	
	//aim function	
	interface Function
	{
		/**
		 * Objective for goldenSectionSearch: the first argument is the searched value, and the
		 * second receives the unchanged remain argument.
		 */
		double myfun(double a, double b);
	}
	
	class MyFunction implements Function
	{
		@Override
	    public double myfun(double a, double b)
	    {
	        return (a-1)*(a-b);
	    }
	}	
	
	//golden section search method	
	public double goldenSectionSearch(double a, double b, double c, double remain, double abstol, Function fun)
	{
		// Recursive interval search on fun(·, remain). The probe x sits a fraction resphi, about
		// 0.382, into the longer side of b. Which sub-interval is kept depends on whether fun is
		// lower at x than at b. Recursion ends when |b-a| is below abstol and returns their
		// midpoint.
		double phi = (1+Math.sqrt(5.0))/2;
		double resphi = 2-phi;
		double x;
		// Calls pass (lb, ub, lb+0.618*(ub-lb)). With lb 0 and ub 1, c-b is -0.382, not above b-a
		// = 1, so x = 1-0.382 = 0.618. The next call is (0, 0.618, 1) if fun(0.618) < fun(1),
		// otherwise (0.618, 1, 0.618).
		if(c-b>b-a)
		{
			x = b + resphi*(c-b);
		}
		else
		{
			x = b - resphi*(b-a);
		}
		
		if(Math.abs(b-a)<abstol)
		{
			return (b+a)/2;
		}
		else if(fun.myfun(x,remain) < fun.myfun(b,remain))
		{
			if(c-b>b-a)
			{
				return goldenSectionSearch(b,x,c,remain,abstol,fun);
			}
			else
			{
				return goldenSectionSearch(a,x,b,remain,abstol,fun);
			}
		}
		else
		{
			if(c-b>b-a)
			{
				return goldenSectionSearch(a,b,x,remain,abstol,fun);
			}
			else
			{
				return goldenSectionSearch(x,b,c,remain,abstol,fun);
			}
		}
	}
	
	//use gibbs sampler to do 2 parameter update
	public void HiC_HMRF_Bayes_2Para_InverseGamma(HMRFHiCSFA myinstance)
	{
		// Same sampler as the 1para mode plus a random-walk Metropolis step for the field UIsing,
		// which enters the X conditionals and the output. Its priors, starting values (theta 0.7,
		// phi 20, psi 0) and seed 123 are set here. Of the debug_* options it reads only
		// debug_psi_max, which bounds psi.
		int i,j,iter_id;
		//initialization
		double theta_alpha = 2.0;
		double theta_beta = 1;
		double theta_min = 0.4;
		double phi_alpha = 0.1;
		double phi_beta = 1; 
		double theta = 0.7;
		double phi = 20;
		double inverse_phi = 1/phi;
		double psi = 0;
		double UIsing = 0.0;
		U = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		E = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		X = new int[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		X_accum = new int[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		myinstance.iter=myinstance.burnIn + myinstance.iter;
		myinstance.theta_path = new double[myinstance.iter];
		myinstance.phi_path = new double[myinstance.iter];
		myinstance.inverse_phi_path = new double[myinstance.iter];
		myinstance.psi_path = new double[myinstance.iter];
		myinstance.UIsing_path = new double[myinstance.iter];
		myinstance.theta_path[0]=theta;
		myinstance.phi_path[0]=phi;
		myinstance.inverse_phi_path[0]=inverse_phi;
		myinstance.psi_path[0]=psi;
		myinstance.UIsing_path[0]=UIsing;
		myinstance.PeakMatrix = new int[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		myinstance.CumulativePeakMatrix = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		myinstance.AvgCumulativePeakMatrix = new double[myinstance.nUniqueFragments][myinstance.nUniqueFragments];
		//get U E and X
		
		for(i=0;i<myinstance.nUniqueFragments-1;i++)
		{
			for(j=i+1;j<myinstance.nUniqueFragments;j++)
			{
				double a = myinstance.ObservedInteractionMatrix[i][j]/myinstance.ExpectedInteractionMatrix[i][j];
				if(a>2)
				{
					myinstance.PeakMatrix[i][j] = 1;
					X[i][j] = 1;
				}
				else
				{
					myinstance.PeakMatrix[i][j] = -1;
					X[i][j] = -1;
				}
				myinstance.CumulativePeakMatrix[i][j] = 0;
				X_accum[i][j] = 0;
				U[i][j] = myinstance.ObservedInteractionMatrix[i][j];
				E[i][j] = myinstance.ExpectedInteractionMatrix[i][j];
			}
		}
		//simulation starts
		//gibbs sampler
		Random rnd = new Random();
		rnd.setSeed(123);
		for(iter_id = 1; iter_id < iter; iter_id++)
		{	
		    //for theta
			if(iter_id % 100 == 0)
			{
				System.out.println("Iteration " + iter_id + " : theta = " + theta + " inverse.phi = " + inverse_phi + " psi = " + psi +" UIsing = " + UIsing);
			}
			//propose theta_n+1 
			double theta_propose;
			theta_propose = theta + 0.01 * rnd.nextGaussian();
			while(theta_propose < theta_min)
			{
				theta_propose = theta + 0.01 * rnd.nextGaussian();
			}
			//claculate the posterior distribution
			double x,f;
			x = theta;
			f = (theta_alpha-1)*Math.log(x-theta_min) - theta_beta * (x-theta_min);
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					f = f - (phi+U[i][j])*Math.log(phi + E[i][j]*Math.exp(x*(X[i][j]+1)/2)) + U[i][j]*x*((X[i][j]+1)/2);
				}
			}
			double logConTheta = f;
			x = theta_propose;
			f = (theta_alpha-1)*Math.log(x-theta_min) - theta_beta * (x-theta_min);
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					f = f - (phi+U[i][j])*Math.log(phi + E[i][j]*Math.exp(x*(X[i][j]+1)/2)) + U[i][j]*x*((X[i][j]+1)/2);
				}
			}
			double logConTheta_propose = f;
			double alpha = Math.exp(logConTheta_propose-logConTheta);
			if(rnd.nextDouble()<=alpha)
			{
				theta = theta_propose;
			}
			myinstance.theta_path[iter_id] = theta;
			
			//for phi
			double inverse_phi_propose;
			inverse_phi_propose = inverse_phi + 0.01 * rnd.nextGaussian();
			while(inverse_phi_propose <= 0)
			{
				inverse_phi_propose = inverse_phi + 0.01 * rnd.nextGaussian();
			}
			//calculate the posterior distribution
			x = inverse_phi;
			f = (phi_alpha-1)*Math.log(x) - phi_beta * x;
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					f = f - (1/x)*Math.log(x) -(1/x + U[i][j])*Math.log(1/x + E[i][j]*Math.exp(theta*(X[i][j]+1)/2)) + Gamma.logGamma(1/x+U[i][j])-Gamma.logGamma(1/x);
				}
			}
			double logConInversePhi = f;
			x = inverse_phi_propose;
			f = (phi_alpha-1)*Math.log(x) - phi_beta * x;
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					f = f - (1/x)*Math.log(x) -(1/x + U[i][j])*Math.log(1/x + E[i][j]*Math.exp(theta*(X[i][j]+1)/2)) + Gamma.logGamma(1/x+U[i][j])-Gamma.logGamma(1/x);
				}
			}
			double logConInversePhi_propose = f;
			alpha = Math.exp(logConInversePhi_propose-logConInversePhi);
			if(rnd.nextDouble()<=alpha)
			{
				inverse_phi = inverse_phi_propose;
			}
			phi=1/inverse_phi;
			myinstance.phi_path[iter_id] = phi;
			myinstance.inverse_phi_path[iter_id]=inverse_phi;
			
			double psi_propose;
			//for psi
			psi_propose = psi + 0.01 * rnd.nextGaussian();
			while(psi_propose<0 | psi_propose>myinstance.debug_psi_max)
			{
				psi_propose = psi + 0.01 * rnd.nextGaussian();
			}
			//claculate the posterior distribution
			x = psi;
			f = 0;//reset
			for(i = 1; i < myinstance.nUniqueFragments-2; i++)
			{
				for(j = i+2; j< myinstance.nUniqueFragments-1; j++)
				{
					double neighbour_i_j = X[i][j-1] + X[i+1][j] + X[i-1][j] + X[i][j+1];
					f = f + x * X[i][j] * neighbour_i_j - Math.log(Math.exp(x*neighbour_i_j+UIsing)+Math.exp(-x*neighbour_i_j-UIsing));	
				}
			}
			double logConPsi = f;
			x = psi_propose;
			f = 0;//reset
			for(i = 1; i < myinstance.nUniqueFragments-2; i++)
			{
				for(j = i+2; j < myinstance.nUniqueFragments-1; j++)
				{
					double neighbour_i_j = X[i][j-1] + X[i+1][j] + X[i-1][j] + X[i][j+1];
					f = f + x * X[i][j] * neighbour_i_j - Math.log(Math.exp(x*neighbour_i_j+UIsing)+Math.exp(-x*neighbour_i_j-UIsing));			
				}
			}
			double logConPsi_propose = f;
			alpha = Math.exp(logConPsi_propose-logConPsi);
			if(rnd.nextDouble()<=alpha)
			{
				psi = psi_propose;
			}
			myinstance.psi_path[iter_id] = psi;	
			
			double UIsing_propose;
			//proposals outside [-0.6, 0.6] are rejected and redrawn
			UIsing_propose = UIsing + 0.01 * rnd.nextGaussian();
			while((UIsing_propose < -0.6)| (UIsing_propose>0.6))
			{
				UIsing_propose = UIsing + 0.01 * rnd.nextGaussian();
			}	
			//for UIsing
			x = UIsing;
			f = 0;
			for(i = 1; i < myinstance.nUniqueFragments-2; i++)
			{
				for(j = i+2; j< myinstance.nUniqueFragments-1; j++)
				{
					double neighbour_i_j = X[i][j-1] + X[i+1][j] + X[i-1][j] + X[i][j+1];
					// In this pass x equals UIsing, so the normaliser written with UIsing matches
					// the proposal pass, which uses x.
					f = f + x * X[i][j] - Math.log(Math.exp(psi*neighbour_i_j+UIsing)+Math.exp(-psi*neighbour_i_j-UIsing));	
				}
			}
			double logConUIsing = f;
			x = UIsing_propose;
			f = 0;//reset
			for(i = 1; i < myinstance.nUniqueFragments-2; i++)
			{
				for(j = i+2; j < myinstance.nUniqueFragments-1; j++)
				{
					double neighbour_i_j = X[i][j-1] + X[i+1][j] + X[i-1][j] + X[i][j+1];
					f = f + x * X[i][j] - Math.log(Math.exp(psi*neighbour_i_j+x)+Math.exp(-psi*neighbour_i_j-x));			
				}
			}
			double logConUIsing_propose = f;
			alpha = Math.exp(logConUIsing_propose - logConUIsing);
			if(rnd.nextDouble()<=alpha)
		    {
		       UIsing = UIsing_propose;
		    }
			myinstance.UIsing_path[iter_id] = UIsing;
			
			//for X accroding to its full contional distribution
			for(i=0;i<myinstance.nUniqueFragments-1;i++)
			{
				for(j=i+1;j<myinstance.nUniqueFragments;j++)
				{
					double neighbour_i_j = 0.0;
					if(i>0 && i-1<j)
					{
						neighbour_i_j += X[i-1][j];
					}
					if(i<myinstance.nUniqueFragments-1 && i+1<j)
					{
						neighbour_i_j += X[i+1][j];
					}
					if(j>0 && i<j-1)
					{
						neighbour_i_j += X[i][j-1];
					}
					if(j<myinstance.nUniqueFragments-1 && i<j+1)
					{
						neighbour_i_j += X[i][j+1];
					}
					//for the current state of X_i_j:
					x = X[i][j];
					f = -(phi+U[i][j])*Math.log(phi + E[i][j]*Math.exp((theta*(x+1)/2)));
					f += U[i][j] * theta * (x+1)/2;
					f = f + UIsing * x + psi * x * neighbour_i_j;
					double logConXij = f;
					
					//for the flipped state of X_i_j:
					x = -X[i][j];
					f = -(phi+U[i][j])*Math.log(phi + E[i][j]*Math.exp((theta*(x+1)/2)));
					f += U[i][j] * theta * (x+1)/2;
					f = f + UIsing * x + psi * x * neighbour_i_j;
					double logConXij_propose = f;
					alpha = Math.exp(logConXij_propose-logConXij);
					if(rnd.nextDouble()<=alpha)
					{
						X[i][j] = -X[i][j];
					}
				}
			}

			if(iter_id >= myinstance.burnIn)//begin storing data
			{
				for(i=0;i<myinstance.nUniqueFragments-1;i++)
				{
					for(j=i+1;j<myinstance.nUniqueFragments;j++)
					{
						X_accum[i][j]=X_accum[i][j]+(X[i][j]+1)/2;
					}
				}
			}
		}//end gibbs sampler
		int ratio = myinstance.iter-myinstance.burnIn;
		for(i=0;i<myinstance.nUniqueFragments-1;i++)
		{
			for(j=i+1;j<myinstance.nUniqueFragments;j++)
			{
				myinstance.AvgCumulativePeakMatrix[i][j]=(double)X_accum[i][j]/ratio;
			}
		}
	}
	
	/**
	 * Writes point estimates to outestimatorfile. In the default mode they are the mean or median
	 * of the last burnIn (19) path entries, matching the probability summary. In the sampler modes
	 * they are means over iterations burnIn to iter-1, and UIsing is added only for 2paras. It
	 * must run after the estimator has set iter, burnIn and the paths, and after main has set
	 * duration.
	 */
	public void OutputEstimatorFile(HMRFHiCSFA myinstance) throws IOException
	{
		System.out.println("\nOutputting estimated parameters into the estimator file " + myinstance.outestimatorfile + "...");
		PrintWriter out = new PrintWriter(new FileWriter(myinstance.outestimatorfile));
		double theta = 0.0;
		double inverse_phi = 0.0;
		double psi = 0.0;
		double UIsing = 0.0;
		int ratio;
		// Sized by burnIn, which in the default mode is the number of kept iterations; only the
		// median branch uses it.
		double[]numArray = new double[myinstance.burnIn];
		if(myinstance.mode.equals("SimulatedFieldAlgorithm"))
		{
			ratio = myinstance.burnIn;
			if(!myinstance.debug_median)
			{
				for(int iter_id = myinstance.iter-myinstance.burnIn; iter_id < myinstance.iter; iter_id++)
				{
					theta += myinstance.theta_path[iter_id];
					inverse_phi += myinstance.inverse_phi_path[iter_id];
					psi += myinstance.psi_path[iter_id];
				}
				theta=theta/ratio;
				inverse_phi=inverse_phi/ratio;
				psi=psi/ratio;
			}
			else
			{
				for(int iter_id = myinstance.iter-myinstance.burnIn; iter_id < myinstance.iter; iter_id++)
				{
					numArray[iter_id-(myinstance.iter-myinstance.burnIn)] = myinstance.theta_path[iter_id];
				}
				Arrays.sort(numArray);
				if(numArray.length%2==0)
				{
					theta=(numArray[numArray.length/2]+numArray[numArray.length/2-1])/2;
				}
				else
				{
					theta=numArray[numArray.length/2];
				}
				for(int iter_id = myinstance.iter-myinstance.burnIn; iter_id < myinstance.iter; iter_id++)
				{
					numArray[iter_id-(myinstance.iter-myinstance.burnIn)] = myinstance.inverse_phi_path[iter_id];
				}
				Arrays.sort(numArray);
				if(numArray.length%2==0)
				{
					inverse_phi=(numArray[numArray.length/2]+numArray[numArray.length/2-1])/2;
				}
				else
				{
					inverse_phi=numArray[numArray.length/2];
				}
				for(int iter_id = myinstance.iter-myinstance.burnIn; iter_id < myinstance.iter; iter_id++)
				{
					numArray[iter_id-(myinstance.iter-myinstance.burnIn)] = myinstance.psi_path[iter_id];
				}
				Arrays.sort(numArray);
				if(numArray.length%2==0)
				{
					psi=(numArray[numArray.length/2]+numArray[numArray.length/2-1])/2;
				}
				else
				{
					psi=numArray[numArray.length/2];
				}
			}
		}
		else
		{
			ratio = myinstance.iter-myinstance.burnIn;
			for(int iter_id = myinstance.burnIn; iter_id < myinstance.iter; iter_id++)
			{
				theta += myinstance.theta_path[iter_id];
				inverse_phi += myinstance.inverse_phi_path[iter_id];
				psi += myinstance.psi_path[iter_id];
				if(myinstance.mode.equals("2paras"))
				{
					UIsing += myinstance.UIsing_path[iter_id];
				}
			}
			theta=theta/ratio;
			inverse_phi=inverse_phi/ratio;
			psi=psi/ratio;
			if(myinstance.mode.equals("2paras"))
			{
				UIsing=UIsing/ratio;
			}
		}
		
		if(myinstance.mode.equals("SimulatedFieldAlgorithm"))
		{
			out.println("The estimation algorithm is " + "simulated field algorithm" +"." + "\n");
		}
		if(myinstance.mode.equals("1para"))
		{
			out.println("The estimation algorithm is " + "HMRF Bayesian with Ising prior" +"." + "\n");
		}
		if(myinstance.mode.equals("2paras"))
		{
			out.println("The estimation algorithm is " + "HMRF Bayesian with 2 parameters Ising prior" +"." + "\n");
		}
		out.println("theta " + theta);
		out.println("inverse_phi " + inverse_phi);
		out.println("psi " + psi);
		if(myinstance.mode.equals("2paras"))
		{
			out.println("UIsing " + UIsing);
		}
		if(myinstance.debug_CI && myinstance.mode.equals("1para"))
		{
			out.println("");
			// Equal-tailed percentiles: 0.95 gives lp 2.5 and up 97.5, taken over the
			// burnIn..iter-1 slice of each path.
			double lp = 100*((1.0-myinstance.debug_CI_value)/2.0);
			double up = 100*(1.0-(1.0-myinstance.debug_CI_value)/2.0);
			
			Percentile percent = new Percentile();
			out.println(myinstance.debug_CI_value*100 + "% credible set of theta is " + percent.evaluate(myinstance.theta_path,myinstance.burnIn,myinstance.iter-myinstance.burnIn,lp) + " " + percent.evaluate(myinstance.theta_path,myinstance.burnIn,myinstance.iter-myinstance.burnIn,up));
			out.println(myinstance.debug_CI_value*100 + "% credible set of inverse_phi is " + percent.evaluate(myinstance.inverse_phi_path,myinstance.burnIn,myinstance.iter-myinstance.burnIn,lp) + " " + percent.evaluate(myinstance.inverse_phi_path,myinstance.burnIn,myinstance.iter-myinstance.burnIn,up));
			out.println(myinstance.debug_CI_value*100 + "% credible set of psi is " + percent.evaluate(myinstance.psi_path,myinstance.burnIn,myinstance.iter-myinstance.burnIn,lp) + " " + percent.evaluate(myinstance.psi_path,myinstance.burnIn,myinstance.iter-myinstance.burnIn,up));
			
		}
		out.println("");
		out.println("running_time in unit of a second " + myinstance.duration/1000.0);
		out.close();
		System.out.println("Finished outputting estimated parameters into the estimator file " + myinstance.outestimatorfile + ".");
		
		// The detail file lists every iteration, burn-in included, numbered from 1; its first row
		// is the starting values.
		if(myinstance.verbose)
		{
			System.out.println("\nOutputting estimated parameters in each iteration into the estimator detailed information file " + myinstance.outestimatorfile + ".detail" + "...");
			out = new PrintWriter(new FileWriter(myinstance.outestimatorfile + ".detail"));
			if(!myinstance.mode.equals("2paras"))
			{
				out.println("Iteration theta inverse_phi psi");
				for(int iter_id=0; iter_id<myinstance.iter; iter_id++)
				{
					out.println((iter_id+1) + " " + myinstance.theta_path[iter_id] + " " + myinstance.inverse_phi_path[iter_id] + " " + myinstance.psi_path[iter_id]);
				}
			}
			else
			{
				out.println("Iteration theta inverse_phi psi UIsing");
				for(int iter_id=0; iter_id<myinstance.iter; iter_id++)
				{
					out.println((iter_id+1) + " " + myinstance.theta_path[iter_id] + " " + myinstance.inverse_phi_path[iter_id] + " " + myinstance.psi_path[iter_id] + " " + myinstance.UIsing_path[iter_id]);
				}
			}
			out.close();
			System.out.println("Finished outputting estimated parameters into the estimator detailed information file " + myinstance.outestimatorfile + ".detail.");
		}
	}
	
	/**
	 * Writes one line per input row in input order. Each line has the fragment ids as given, the
	 * observed count cast to int, the expected count as read, and the probability of the cell the
	 * pair maps to. A pair listed twice shows the same probability on both lines. Each row's
	 * counts are also written back into the matrices, so an expected count raised to 0.00001 holds
	 * its input value again.
	 */
	public void OutputProbabilityFile(HMRFHiCSFA myinstance) throws IOException
	{
		System.out.println("\nOutputting peak probabilities into the probability file " + myinstance.outprobfile + "...");
		PrintWriter out = new PrintWriter(new FileWriter(myinstance.outprobfile));
		out.println("Frag1\tFrag2\tObservedCount\tExpectedCount\tPeakProbability");
		int i, a1, a2;
		for(i=0;i<myinstance.ninteraction;i++)
		{
			a1 = myinstance.nUniqueFragmentsMap.get((int)myinstance.InteractionSortedData[i][0]);
			a2 = myinstance.nUniqueFragmentsMap.get((int)myinstance.InteractionSortedData[i][1]);
			myinstance.ObservedInteractionMatrix[a1][a2] = myinstance.InteractionSortedData[i][2];
			myinstance.ExpectedInteractionMatrix[a1][a2] = myinstance.InteractionSortedData[i][3];
			out.println(((int)myinstance.InteractionData[i][0]) + "\t" + ((int)myinstance.InteractionData[i][1]) + "\t" + ((int)myinstance.InteractionData[i][2]) + "\t" + myinstance.InteractionData[i][3] + "\t" + myinstance.AvgCumulativePeakMatrix[a1][a2]);
		}			
		
		out.close();
		System.out.println("Finished outputting peak probabilities into the probability file " + myinstance.outprobfile + ".");
	}
}
