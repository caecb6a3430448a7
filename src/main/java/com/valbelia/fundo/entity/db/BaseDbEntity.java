package com.valbelia.fundo.entity.db;

/**
 * Base of the records the app keeps through LiteOrmDBUtil.
 */
public class BaseDbEntity {
}
