package kd.tmc.cim.common.enums;

import kd.tmc.cim.common.helper.SuperMarketHelper;

/**
 * 理财超市银行类别与理财产品卡片实体的对应
 * <p>
 * Each bank category of the financial supermarket keeps its product details on its own card
 * entity; the class name is the card service that fills that entity from the bank's rows (none
 * for a category that is not pulled from the bank).
 */
public enum SupermarketCardEnum {

    CMB(SuperMarketHelper.BANKCATEID_CMB, SuperMarketHelper.BANKCATE_CMB, "cim_market_cmb",
            "kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket.CmbPrdCardServiceImpl"),
    ABC(SuperMarketHelper.BANKCATEID_ABC, SuperMarketHelper.BANKCATE_ABC, "cim_market_abc",
            "kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket.AbcPrdCardServiceImpl"),
    ICBC(SuperMarketHelper.BANKCATEID_ICBC, SuperMarketHelper.BANKCATE_ICBC, "cim_market_icbc", "");

    private final Long bankCateId;
    private final String bankCateNo;
    private final String cardEntity;
    private final String className;

    SupermarketCardEnum(Long bankCateId, String bankCateNo, String cardEntity, String className) {
        this.bankCateId = bankCateId;
        this.bankCateNo = bankCateNo;
        this.cardEntity = cardEntity;
        this.className = className;
    }

    public Long getBankCateId() {
        return bankCateId;
    }

    public String getBankCateNo() {
        return bankCateNo;
    }

    public String getCardEntity() {
        return cardEntity;
    }

    public String getClassName() {
        return className;
    }

    /**
     * 按银行类别ID取，无对应时返回null
     */
    public static SupermarketCardEnum getEnumByBankCateId(Long bankCateId) {
        for (SupermarketCardEnum card : values()) {
            if (card.bankCateId.equals(bankCateId)) {
                return card;
            }
        }
        return null;
    }

    /**
     * 按银行类别编号取，无对应时返回null
     */
    public static SupermarketCardEnum getEnumByBankCateNo(String bankCateNo) {
        for (SupermarketCardEnum card : values()) {
            if (card.bankCateNo.equals(bankCateNo)) {
                return card;
            }
        }
        return null;
    }

    /**
     * 按银行类别ID取卡片实体，无对应时返回空串
     */
    public static String getCardEntity(Long bankCateId) {
        SupermarketCardEnum card = getEnumByBankCateId(bankCateId);
        return card == null ? "" : card.cardEntity;
    }
}
