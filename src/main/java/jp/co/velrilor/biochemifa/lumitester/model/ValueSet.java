package jp.co.velrilor.biochemifa.lumitester.model;

/**
 * A set of values.
 */
public class ValueSet {
}
