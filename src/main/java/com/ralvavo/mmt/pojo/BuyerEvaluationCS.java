/*
 * Evaluation body for one order: per-SKU BuyerEvaluationList entries plus two integer scores.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class BuyerEvaluationCS {
	
	public String OrderGuid;
	public List<BuyerEvaluationList> BuyerEvaluationList;
	public int ScoreSame;
	public int ScoreSpeed;
	
}
