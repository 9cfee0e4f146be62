/*
 * Records one entry in a trip's event history: when it happened, its source, its event type and a
 * free-form detail map. The string constants are the keys used inside that map, and the enums
 * supply the text for event types and for the reason options attached to events. Each enum's
 * toString returns its stored text.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class OTripEvent implements Serializable {

	private static final long serialVersionUID = -4404465976948184722L;

	/**
	 * Keys for the detail map; since the map holds Object, the type of each value is not fixed
	 * here.
	 */
	public static final String DETAIL_NOTES = "notes";
	public static final String DETAIL_OPTION = "option";
	public static final String DETAIL_VERIFICATION = "verification";
	public static final String COORDINATE = "coordinate";
	public static final String CANCEL_REASON = "cancel_reason";

	public Date createdAt;
	public OEvent.SourceType source;
	public TripEventType type;
	public HashMap<String, Object> detail;

	/**
	 * Keeps the given detail map by reference, so later changes to that map show through this
	 * event; no argument is checked for null.
	 */
	public OTripEvent(Date date, TripEventType type, OEvent.SourceType source, HashMap<String, Object> detail) {

		this.createdAt = date;

		this.type = type;

		this.source = source;

		this.detail = detail;
	}

	public enum TripEventType {

		CREATE("CREATE"),

		/**
		 * Unlike the other constants, ASKING's text is "ASK" rather than its own name.
		 */
		ASKING("ASK"),

		REJECT("REJECT"),

		ACCEPT("ACCEPT"),

		ARRIVE_PICK_UP("ARRIVE_PICK_UP"),

		PICK_UP("PICK_UP"),

		ARRIVE_DROP_OFF("ARRIVE_DROP_OFF"),

		PAY("PAY"),

		DROP_OFF("DROP_OFF"),

		CLEARING("CLEARING"),

		CANCEL("CANCEL"),

		FINISH("FINISH"),

		ABNORMAL("ABNORMAL"),

		TIMEOUT("TIMEOUT");

		private String text;

		private TripEventType(String type) {
			this.text = type;
		}

		@Override
		public String toString() {
			return text;
		}

	}

	/**
	 * Reason codes carried in event details; each text equals its constant name.
	 */
	public enum TripEventDetailOption {

		/**
		 * receiver 客户亲自领取
		 */
		RECEIVER("RECEIVER"),

		/**
		 * DOORMAN 门卫/传达室
		 */
		DOORMAN("DOORMAN"),

		/**
		 * LOCKER 快递柜
		 */

		LOCKER("LOCKER"),

		/**
		 * STORE 便利店
		 */
		STORE("STORE"),

		/**
		 * DROP_OFF_OTHERS 完结：其他
		 */
		DROP_OFF_OTHERS("DROP_OFF_OTHERS"),

		/**
		 * CONTACT_CUSTOMER_FAILURE 未联系到客户：无人接听或者无法接通
		 */
		CONTACT_CUSTOMER_FAILURE("CONTACT_CUSTOMER_FAILURE"),

		/**
		 * ERROR_CUSTOMER_ADDRESS 地址错误
		 */
		ERROR_CUSTOMER_ADDRESS("ERROR_CUSTOMER_ADDRESS"),
		ERROR_RECEIVER_ADDRESS("ERROR_RECEIVER_ADDRESS"),

		/**
		 * CUSTOMER_REJECTION 客户拒绝
		 */
		CUSTOMER_REJECTION("CUSTOMER_REJECTION"),

		/**
		 * CONTACT_RECEIVER_FAILURE 未联系到收件人：收件人无人接听或者无法接通
		 */
		CONTACT_RECEIVER_FAILURE("CONTACT_RECEIVER_FAILURE"),

		/**
		 * CONTACT_COURIER_FAILURE 未联系到快递员：联系不到快递员/拒绝接听
		 */
		CONTACT_COURIER_FAILURE("CONTACT_COURIER_FAILURE"),

		/**
		 * CUSTOMER_CANCEL 客户取消
		 */
		CUSTOMER_CANCEL("CUSTOMER_CANCEL"),

		/**
		 * PICK_UP_OTHERS 完结：其他
		 */
		PICK_UP_OTHERS("PICK_UP_OTHERS"),

		/**
		 * TO_DROP_OFF_OTHERS 配送时完结：其他
		 */

		TO_DROP_OFF_OTHERS("TO_DROP_OFF_OTHERS"),

		/**
		 * CONFORM_TO_ORDER_FAILURE 验货失败：造成验货失败的原因为与订单不符
		 */
		CONFORM_TO_ORDER_FAILURE("CONFORM_TO_ORDER_FAILURE"),

		/**
		 * PAY_FAILURE 付款失败：造成付款失败的原因为商家提供的二维码无法使用
		 */

		PAY_FAILURE("PAY_FAILURE"),

		/**
		 * VERIFY_FAILURE 验货失败：造成验货失败的原因为与订单不符
		 */
		VERIFY_FAILURE("VERIFY_FAILURE"),

		/**
		 * UNABLE_TO_PICK_UP 无法取货：造成无法取货的原因为无法找到商家地址
		 */
		UNABLE_TO_PICK_UP("UNABLE_TO_PICK_UP"),
		
		/**
		 * PROCESSING_DIRECTED_REQUEST 处理定向请求。
		 */
		PROCESSING_DIRECTED_REQUEST("PROCESSING_DIRECTED_REQUEST");

		private String text;

		private TripEventDetailOption(String type) {
			this.text = type;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
