package com.norlelio.task;

/**
 * Stands for the task engine (the Ruby engine library shipped with this web
 * application) in the versions Configuration lists (VersionInfo of its class).
 */
public class EngineVersion {
}
