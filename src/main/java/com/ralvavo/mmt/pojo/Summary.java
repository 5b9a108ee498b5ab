package com.ralvavo.mmt.pojo;

/**
 * 描 述：订单数量总和
 */
public class Summary {
	/**	待付款(金额)	**/
    public double WaitPayPrice;
    /**	待付款(数量)	**/
    public int WaitPayCount;
	/**	待出货(买家待发货)	**/
    public int WaitDeliveryOrderCount;
    /**	已出货(买家待收货)	**/
    public int WaitConfirmationGoodsOrderCount;
	/**	待评价	**/
    public int WaitEvaluationOrderCount;
    /**	退款售后	**/
	public int RefundOrderCount;
    /**	已完成	**/
	public int SuccessOrderCount;
    /**	交易关闭	**/
	public int CloseOrderCount;

}
