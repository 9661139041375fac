package it.cytelin.pos.core
