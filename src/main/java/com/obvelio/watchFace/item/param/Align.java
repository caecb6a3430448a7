/*
 * Maps an int code or a case-insensitive constant name to one of six alignment constants, each
 * holding a fixed code from 0 to 5 in declaration order together with its constant name; from
 * rejects anything else with IllegalArgumentException.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.Null;

/**
 * 定义对齐枚举类型
 *
 */
public enum Align {
	HORIZONTAL(0), //水平靠左对齐
	VERTICAL(1), //垂直靠上对齐
	HORIZONTAL_RIGHT(2), //水平靠右对齐
	HORIZONTAL_CENTER(3), //水平居中对齐
	VERTICAL_BOTTOM(4), //垂直靠底对齐
	VERTICAL_CENTER(5); //垂直居中对齐

	private final int value;
	private final String name;

	private Align(int ordinal) {
		this.value = ordinal;
		this.name = this.name();
	}
	
	/**
	 * 根据一个输入对象生成Align
	 * 支持String、Integer类型
	 * 如果输入非法，抛出IllegalArgumentException
	 * @param obj 指定对象
	 * @return 输入对象对应的Align
	 * @throws IllegalArgumentException 如果输入非法，抛出异常
	 */
	public static Align from(Object obj) {
		if(obj instanceof String) {
			for(final Align align : Null.requireNonNull(Align.class.getEnumConstants())) {
				// The input is upper-cased before comparison, so "horizontal_right" and
				// "Horizontal_Right" both give HORIZONTAL_RIGHT.
				if(align.name.equals(obj.toString().toUpperCase())) return align;
			}
			
			throw new IllegalArgumentException("Unknown Align name: " + obj);
		}else if(obj instanceof Integer) {
			for(final Align align : Null.requireNonNull(Align.class.getEnumConstants())) {
				// Unboxes the Integer; for example 3 matches HORIZONTAL_CENTER, while 6 or -1
				// falls through to the exception.
				if(align.value == (int)obj) return align;
			}
			
			throw new IllegalArgumentException("Unknown Align value: " + obj);
		}
		
		// Null and every other type, including Long or Byte, end here.
		throw new IllegalArgumentException("Unknown Align object: " + obj);
	}
	
	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name;
	}

}
