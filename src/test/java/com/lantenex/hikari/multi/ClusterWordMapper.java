package com.lantenex.hikari.multi;

import com.lantenex.hikari.example.WordMapper;

/** The example's mapper, bound to the cluster's session factory through its own XML. */
public interface ClusterWordMapper extends WordMapper {
}
