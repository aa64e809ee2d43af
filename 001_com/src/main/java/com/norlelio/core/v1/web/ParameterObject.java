package com.norlelio.core.v1.web;

/**
 * Defines a common interface for ParameterMap and ParameterList.
 */
public interface ParameterObject {
}
