/*
 * Single hook that receives a finished task and returns a Task in response.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

interface PrpFlowManager
{
    Task onFinishedTask(Task task);
}
