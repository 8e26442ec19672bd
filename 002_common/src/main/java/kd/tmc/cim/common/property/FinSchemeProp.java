/*
 * Keys for the finance scheme header fields, with finapply naming the field that refers to the
 * finance application bill.
 */
package kd.tmc.cim.common.property;

public class FinSchemeProp {
    // 方案组
    public static final String HEAD_FINAPPLY = "finapply";//理财申请单
    public static final String HEAD_NAME = "name";//方案名称
    public static final String HEAD_STATUS = "status";//状态
    public static final String HEAD_PRODUCTNO = "productno";//产品代码
    public static final String HEAD_COMMENT = "comment";//备注
}
