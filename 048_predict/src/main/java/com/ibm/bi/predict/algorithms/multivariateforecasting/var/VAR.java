package com.ibm.bi.predict.algorithms.multivariateforecasting.var;

import com.ibm.bi.predict.exceptions.InvalidDataException;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Estimates a vector auto-regression model
 *
 * /theta = (Z'Z)^(-1)Z'Y
 *
 */
public class VAR  {
	/**
	  * Number of Time Series
	  */
	private int numSeries;
	/**
	 * Number of observations per series, which is the number of columns of y.
	 */
	private int seriesLength;
	/**
	 * Matrix of regressand
	 */
	private RealMatrix y;
	/**
	 * Model Order
	 */
	private int lag;
	/**
	 * Estimated model coefficients
	 */
	private RealMatrix coefficients;
	/**
	 * Matrix of regressor (covariate matrix)
	 */
	private RealMatrix z;
	/**
	 * lagged time series
	 */
	private RealMatrix yLagAdj;

	/**
	 * Initialise a VAR class.
	 *
	 * @param y matrix with one time series per row
	 * @param lag model order
	 */
	public VAR(RealMatrix y, int lag) {

		this.y = y;
		numSeries = this.y.getRowDimension();
		seriesLength = this.y.getColumnDimension();
		this.lag = lag;
		// At least two aligned columns must remain. With length 10, a lag of 8 is allowed and a
		// lag of 9 throws.
		if (seriesLength - this.lag <= 1){
        	throw new InvalidDataException("Lag order is too large");
        }
		z = constructRegressorMatrix();
		yLagAdj = getLaggedTarget();

		// A constant series gives lagged rows that are multiples of the row of ones in the
		// regressor matrix, which would make the least-squares system singular.
		if (containsConstant()) {
			throw new InvalidDataException("data contains a constant");
		}
	}
	/**
	 * Builds the regressor matrix: a row of ones followed by the lagged values of each series
	 * @return matrix
	 */
	public RealMatrix constructRegressorMatrix() {
        // There is one row per (lag, series) pair plus the intercept row. Row i+1 holds series i %
        // numSeries at lag i/numSeries + 1. Column j lines up with time lag+j. Example: with 2
        // series and lag 2, row 4 in column 0 reads series 1 at time 0.
        RealMatrix Z = new Array2DRowRealMatrix(lag * numSeries + 1,
                                                seriesLength - lag);
        for (int j = 0; j < Z.getColumnDimension(); j ++) {
            Z.setEntry(0, j, 1.0);
        }
        for (int i = 0; i < Z.getRowDimension()-1; i ++) {
            int u = i / numSeries;      // quotient
            int seriesIndex = i % numSeries;      // remainder
            for (int j = 0; j < Z.getColumnDimension(); j ++) {
                int lagIndex = (this.lag - 1) + j - u;
                Z.setEntry(i+1, j, this.y.getRow(seriesIndex)[lagIndex]);
            }
        }
        return Z;
    }
	/**
	 * get regressor matrix
	 *
	 */
	public RealMatrix getRegressorMatrix() {
		return z;
	}
	/**
	 * get coefficients
	 *
	 */
	public RealMatrix getCoefficients() {
		return coefficients;
	}

	public RealMatrix getyLagAdj() {
		return yLagAdj;
	}
	/**
	 * Returns true if a time series contains a constant value
	 *
	 * @param ts time series values
	 * @return boolean
	 */
	public boolean timeSeriesContainsConstant(double[] ts) {
		for (int i =0; i<ts.length -1; i++) {
			if (ts[i] != ts[i+1]) {
				return false;
			}
		}
		return true;
	}
	/**
	 * returns true if any of the time series contains a constant
	 *
	 * @return boolean
	 */
	private boolean containsConstant() {
		for (int i = 0; i < this.y.getRowDimension(); i++) {
			boolean isConst = timeSeriesContainsConstant(this.y.getRow(i));
			if (isConst) {
				return true;
			}
		}
		return false;

	}
	/**
	 * returns the regressand continuation (Y)
	 *
	 * @return RealMatrix
	 */
	private RealMatrix getLaggedTarget() {
		// The first lag observations are dropped, so column j is time lag+j, matching column j of
		// z.
		RealMatrix yLagAdj = new Array2DRowRealMatrix(this.y.getRowDimension(),
                this.y.getColumnDimension() - this.lag);
		for (int i = 0; i < yLagAdj.getRowDimension(); i++) {
			for (int j = 0; j < yLagAdj.getColumnDimension(); j++) {
				yLagAdj.setEntry(i, j, this.y.getRow(i)[(lag+j)]);
			}
		}
		return yLagAdj;
	}
	/**
	 * estimates the coefficients by least squares using a QR decomposition
	 */
	public void solve() {
		double epsilon = 1.0e-10d;
		// Solves z' * B = yLagAdj' in the least-squares sense. Pivots below epsilon count as
		// singular.
		QRDecomposition qr = new QRDecomposition(z.transpose(), epsilon);
		DecompositionSolver solver = qr.getSolver();
		if (!solver.isNonSingular()) {
			throw new InvalidDataException("Decomposed Matrix is Singular");
		}
		// After the transpose, coefficients has numSeries rows and lag*numSeries+1 columns.
		coefficients = solver.solve(yLagAdj.transpose()).transpose();
	}
	/**
	 * get fitted values, by multiplying regressor matrix by coefficients
	 *
	 * @return fitted values
	 */
	public RealMatrix fittedvalues() {
		// solve() must run first; coefficients is null until then.
		return this.coefficients.multiply(z);
	}

	/**
	 * Create regressor matrix from the last observations.
	 * To be used to forecast.
	 *
	 * @return forecastRegressor
	 */
	private RealMatrix constructForecastRegressor() {
		// Uses the same layout as one column of z: entry 0 is 1, and entry 1 + j*numSeries + i
		// holds series i, j steps back from the last observation.
		RealMatrix forecastRegressor = new Array2DRowRealMatrix(
				this.lag*y.getRowDimension() + 1, 1);
		forecastRegressor.setEntry(0, 0, 1.0);
		int index = 0;
		for (int j = 0; j < this.lag; j++) { 
			for (int i = 0; i < y.getRowDimension(); i++) { 
				index++;
				forecastRegressor.setEntry(index, 0,
						y.getRow(i)[y.getColumnDimension() - j - 1]);
			}
		}
		return forecastRegressor;
	}

	/**
	 * Updates forecastRegressor with the latest forecast
	 *
	 * @param forecastRegressor
	 * @param fcast
	 */
	private void appendForecastRegressor(RealMatrix forecastRegressor,
			RealMatrix fcast) {
		// Each entry takes the value from numSeries rows above (i - numSeries), which moves every
		// lag back by one step. Going bottom-up reads each source before it is overwritten.
		// Example: with 2 series and lag 2, entry 4 gets entry 2 and entry 3 gets entry 1.
		for (int i = forecastRegressor.getRowDimension()-1; i > numSeries; i--) { 
			int lag = i / numSeries;      
			int seriesIndex = i % numSeries;      
			int newIndex = ((lag-1)*numSeries) +seriesIndex;	
			// copy the row
			forecastRegressor.setEntry(i, 0, forecastRegressor.getRow(newIndex)[0]);
		}
		
		// The newest forecast becomes lag 1.
		for (int i = 0; i < numSeries; i ++) {
			forecastRegressor.setEntry(i+1, 0, fcast.getRow(i)[0]);
		}
		
	}

	/**
	 * successive forecasts for a Time Series.
	 *
	 * @param h
	 * @return forecastValue;
	 */
	public RealMatrix forecast(int h) {
		RealMatrix forecastRegressor = constructForecastRegressor();
		// h must be at least 1, because commons-math rejects a matrix with zero columns.
		RealMatrix forecastValues = new Array2DRowRealMatrix(numSeries, h);
		for (int step = 0; step < h; step++) {
			// Steps after the first are built on earlier forecasts, not on observed data.
			RealMatrix hStepForecast = coefficients.multiply(forecastRegressor);
			for(int i = 0; i < numSeries; i++){
				forecastValues.setEntry(i, step, hStepForecast.getRow(i)[0]);
			}
			
			appendForecastRegressor(forecastRegressor, hStepForecast);
		}

		return forecastValues;
	}

}
